/*
 * Exercises the track-info lookups against a local StationServer and Robolectric's shadow metadata
 * retriever, which returns whatever tags a test registers for a data source. Each test registers
 * tags or points a task at the server, runs the lookup, then checks either the dialog on screen or
 * the value delivered to the shared results list. Every task's listener appends to that list, and
 * run drains it. setUp starts the server on a free port and installs a descriptor transform;
 * tearDown stops the server and resets DataSource, so each test starts fresh.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private StationServer server;
	private StationScreenHost host;
	private Application app;
	private Playlist playlist;
	private final List<Object> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and getBaseUrl reports whichever one was bound.
		server = new StationServer(0);
		server.start();
		app = RuntimeEnvironment.getApplication();
		// The station's own playlist: asset, two downloadable files, the live stream.
		playlist = new PlaylistBuilder(app).setId("Radio94515/radio_playlist_464011_378700_94515")
				.setTracks(app, R.array.Radio94515_track_files, R.array.Radio94515_track_titles,
						R.array.Radio94515_track_descriptions, R.array.Radio94515_track_types)
				.build();
		// The host's part: a descriptor's data source is known by its place in the apk.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
	}

	@After
	public void tearDown() {
		server.stop();
		DataSource.reset();
	}

	/**
	 * Waits up to 20 seconds for the background work, which throws TimeoutException when exceeded.
	 * It then idles the main looper so the posted result reaches the listener. Requiring exactly
	 * one delivery makes a listener that fires twice or never fail the test.
	 */
	private Object run(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.get(0);
	}

	/**
	 * Assets sit under a folder named by the playlist id, so the path is id, slash, then the
	 * item's uri.
	 */
	private AssetFileDescriptor openAsset(AudioItem item) throws Exception {
		return app.getAssets().openFd(playlist.getId() + "/" + item.getUri());
	}

	/**
	 * Registers all four keys for the same source, so a retriever set to that source returns these
	 * exact values.
	 */
	private static void registerTags(DataSource source, String title, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Radio94516 as a user opens it, its services run as the host runs them. */
	private Radio94516 openStation() {
		host = new StationScreenHost();
		Radio94516 screen = Robolectric.buildActivity(Radio94516.class).setup().get();
		host.run();
		return screen;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void stationTrackInfoShowsTheAssetsTags() throws Exception {
		Radio94516 screen = openStation();
		AudioItem item = host.audio.get().getPlaylist().getItem(0);
		// Opening the same asset gives the same offset, and through the transform from setUp the
		// same data-source key the screen's lookup builds, so the registered tags are found.
		AssetFileDescriptor afd = app.getAssets().openFd(host.audio.get().getPlaylist().getId() + "/" + item.getUri());
		// The ID3 tags of weather_report.mp3, as the platform's retriever reads them.
		registerTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				"Weather Report", "Radio 70 Newsroom", "Radio 70 Programmes", "2014");
		afd.close();

		host.choose(screen, 0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Weather Report", text(dialog, R.id.title_text));
		assertEquals("Radio 70 Newsroom", text(dialog, R.id.artist_text));
		assertEquals("Radio 70 Programmes", text(dialog, R.id.album_text));
		assertEquals("2014", text(dialog, R.id.year_text));
		assertEquals(item.getDescription(), text(dialog, R.id.description_text));
	}

	@Test
	public void downloadableTrackInfoIsReadFromItsUrl() throws Exception {
		AudioItem item = playlist.getItem(1);
		// For a URL source the key is the URL plus its header map, here empty, matching how the
		// task hands the uri to the retriever.
		registerTags(DataSource.toDataSource(item.getUri(), new HashMap<String, String>()),
				"Morning Show", "Radio 70", "Radio 70 Programmes", "2013");

		LocalTrackInfoTask task = new LocalTrackInfoTask(results::add);
		task.execute(item.getUri());
		TrackInfo info = (TrackInfo) run(task);
		assertEquals("Radio 70", info.getArtist());
		assertEquals("2013", info.getYear());
	}

	@Test
	public void liveStreamInfoComesFromTheStationsStatisticsPage() throws Exception {
		Radio94516 screen = openStation();
		AudioItem live = host.audio.get().getPlaylist().getItem(3);
		// The station's own lookup for its live item, pointed at the stand-in server's address.
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio94516MetadataDialogListener(screen, live));
		// Storing the task on the screen lets the last assertion check that the listener clears
		// this field once it has shown the dialog.
		screen.trackInfoTask = task;
		task.execute(server.getBaseUrl() + "/live");
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		String separator = System.getProperty("line.separator");
		List<String> onAir = new ArrayList<>();
		// currentTrack depends on elapsed time, so the title may change between requests and any
		// catalogue entry is accepted. Each is built as the live title, a blank line, then artist
		// and title.
		for (String[] track : StationServer.TRACKS) {
			onAir.add(live.getTitle() + separator + separator + track[2] + " - " + track[1]);
		}
		assertTrue(text(dialog, R.id.title_text), onAir.contains(text(dialog, R.id.title_text)));
		// No /live connection is open in this test, so the listener counts are 0. The 100 and 32
		// are the server's MAX_LISTENERS and BITRATE_KBPS.
		assertEquals(app.getString(R.string.metadata_status_online) + separator
				+ app.getString(R.string.metadata_current_listeners, 0, 0) + separator
				+ app.getString(R.string.metadata_peak_listeners, 0) + separator
				+ app.getString(R.string.metadata_max_listeners, 100) + separator
				+ app.getString(R.string.metadata_bitrate, 32), text(dialog, R.id.shoutcast_text));
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void icyStreamTitleIsReadFromTheStream() throws Exception {
		// The second argument is the lookup timeout in milliseconds, as the stalled-server test
		// shows with 500.
		IcyMetadataTask task = new IcyMetadataTask((title, station) -> results.add(Arrays.asList(title, station)),
				10000);
		task.execute(server.getBaseUrl() + "/live");
		List<?> received = (List<?>) run(task);
		assertTrue(received.toString(), ((String) received.get(0)).contains(" - "));
		assertTrue(received.toString(), ((String) received.get(1)).length() > 0);
	}

	@Test
	public void icyTitleFillingItsWholeBlockIsRead() throws Exception {
		// An ICY answer read as a plain body; the 32 metadata bytes fill two blocks with no NUL.
		File stream = File.createTempFile("icy", ".mp3");
		stream.deleteOnExit();
		// With icy-metaint 4 the block follows "abcd". Its length byte 2 means 32 bytes, and
		// StreamTitle=' (13) plus Artist - Song One (17) plus '; (2) is exactly 32, leaving no NUL
		// terminator to stop at.
		Files.write(stream.toPath(), "ICY 200 OK\r\nicy-metaint: 4\r\n\r\nabcd\002StreamTitle='Artist - Song One';"
				.getBytes(StandardCharsets.ISO_8859_1));
		IcyMetadataTask task = new IcyMetadataTask((title, station) -> results.add(title), 10000);
		task.execute(stream.toURI().toString());
		assertEquals("Artist - Song One", run(task));
	}

	@Test
	public void stalledStreamServerEndsTheIcyLookupAtItsTimeout() throws Exception {
		// Connections wait in the backlog: the server never answers.
		try (ServerSocket stalled = new ServerSocket(0)) {
			// Concatenating title and station yields "" only when both arrive as empty strings,
			// since a null would show up as "null".
			IcyMetadataTask task = new IcyMetadataTask((title, station) -> results.add(title + station), 500);
			task.execute("http://127.0.0.1:" + stalled.getLocalPort() + "/live");
			assertEquals("", run(task));
		}
	}

	@Test
	public void failedLookupsDeliverTheEmptyResults() throws Exception {
		// A closed ServerSocket still reports the port it was bound to, so getBaseUrl keeps
		// working, but connections to it are refused.
		server.stop();
		RemoteTrackInfoTask remote = new RemoteTrackInfoTask(results::add);
		remote.execute(server.getBaseUrl() + "/live");
		// assertSame requires the shared empty instance itself, not merely an equal object.
		assertSame(StationStatistics.empty(), run(remote));

		results.clear();
		AssetFileDescriptor afd = openAsset(playlist.getItem(0));
		// The retriever throws for this source, which drives MetadataTask down its failure path.
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				new IllegalArgumentException("unreadable"));
		MetadataTask task = new MetadataTask(results::add);
		task.execute(new AssetFileDescriptor[] { afd });
		assertSame(TrackInfo.empty(), run(task));
	}
}
