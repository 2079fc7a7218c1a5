package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private StationServer server;
	private Application app;
	private Playlist playlist;
	private final List<Object> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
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

	private Object run(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.get(0);
	}

	private AssetFileDescriptor openAsset(AudioItem item) throws Exception {
		return app.getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
	}

	private static void registerTags(DataSource source, String title, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	@Test
	public void assetTrackInfoComesFromItsTags() throws Exception {
		AudioItem item = playlist.getItem(0);
		assertTrue(item.isAsset());
		AssetFileDescriptor afd = openAsset(item);
		// The ID3 tags of weather_report.mp3, as the platform's retriever reads them.
		registerTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				"Weather Report", "Radio 70 Newsroom", "Radio 70 Programmes", "2014");
		afd.close();

		MetadataTask task = new MetadataTask(results::add);
		task.execute(new AssetFileDescriptor[] { openAsset(item) });
		TrackInfo info = (TrackInfo) run(task);
		assertEquals("Radio 70 Newsroom", info.getArtist());
		assertEquals("Radio 70 Programmes", info.getAlbum());
		assertEquals("2014", info.getYear());
	}

	@Test
	public void downloadableTrackInfoIsReadFromItsUrl() throws Exception {
		AudioItem item = playlist.getItem(1);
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
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(results::add);
		task.execute(server.getBaseUrl() + "/live");
		StreamMetadata2 metadata = (StreamMetadata2) run(task);
		assertEquals(1, metadata.getStatus());
		assertEquals(100, metadata.getMaxListeners());
		assertEquals(32, metadata.getBitrate());
		List<String> onAir = new ArrayList<>();
		for (String[] track : StationServer.TRACKS) {
			onAir.add(track[2] + " - " + track[1]);
		}
		assertTrue(metadata.getSongTitle(), onAir.contains(metadata.getSongTitle()));
	}

	@Test
	public void icyStreamTitleIsReadFromTheStream() throws Exception {
		IcyMetadataTask task = new IcyMetadataTask((title, station) -> results.add(Arrays.asList(title, station)),
				10000);
		task.execute(server.getBaseUrl() + "/live");
		List<?> received = (List<?>) run(task);
		assertTrue(received.toString(), ((String) received.get(0)).contains(" - "));
		assertTrue(received.toString(), ((String) received.get(1)).length() > 0);
	}

	@Test
	public void failedLookupsDeliverTheEmptyResults() throws Exception {
		server.stop();
		RemoteTrackInfoTask remote = new RemoteTrackInfoTask(results::add);
		remote.execute(server.getBaseUrl() + "/live");
		assertSame(StreamMetadata2.empty(), run(remote));

		results.clear();
		AssetFileDescriptor afd = openAsset(playlist.getItem(0));
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				new IllegalArgumentException("unreadable"));
		MetadataTask task = new MetadataTask(results::add);
		task.execute(new AssetFileDescriptor[] { afd });
		assertSame(TrackInfo.empty(), run(task));
	}
}
