/*
 * Runs Radio94521 through the Station harness from Radio94522Test: the screen opens with
 * AudioService and AudioCacheService bound, and each service it starts is run by hand. The tests
 * cover its own four-track playlist, playing and pausing a row, loading the station's cache file,
 * the track info dialog, sharing an empty track, and timing cases around rotation, closing,
 * unbinding and cache sync. setUp builds a new harness for every test, and tearDown resets the
 * DataSource state that the harness changed.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio94521 run as Radio94522Test runs its sibling, with the same Station harness.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94521Test {

	Radio94522Test.Station<Radio94521> station;

	@Before
	public void setUp() throws Exception {
		// The name picks the resource arrays and the asset folder that the harness reads.
		station = new Radio94522Test.Station<>(Radio94521.class, "Radio94521");
	}

	@After
	public void tearDown() {
		// Undoes the file descriptor transform the harness installs, so it does not carry into
		// later tests.
		DataSource.reset();
	}

	@Test
	public void showsItsOwnPlaylistAndPlaysAClickedRow() throws Exception {
		ListView list = station.screen.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Sunday Talk", ((AudioItem) list.getAdapter().getItem(1)).getTitle());
		// The id joins the station name with its playlist folder.
		assertEquals("Radio94521/radio_playlist_464011_378700_94521", station.screen.playlist.getId());

		shadowOf(list).performItemClick(1);
		// run hands the play request to AudioService before any state is checked.
		station.run();
		assertTrue(station.audio.isPlaying());
		assertEquals("Sunday Talk", station.text(R.id.track_title));
		assertTrue(station.shown(R.id.pause));
		station.click(R.id.pause);
		// Pause goes through the service, and the play button takes its place.
		assertTrue(station.shown(R.id.play));
	}

	@Test
	public void cacheConnectionLoadsTheStationCacheFile() throws Exception {
		// While the screen started, the cache service loaded the file named after the station.
		assertEquals("Radio94521_cache.dat", station.cache.loadedFileName);
		assertTrue(station.screen.cacheBound);
	}

	@Test
	public void trackInfoShowsTheItemWithItsDescription() throws Exception {
		// Group 6 on row 0 asks for track info; a background task fills the dialog, so
		// trackInfoDialog polls for it.
		station.screen.onContextItemSelected(station.item(station.contextMenu(0), 6));
		AlertDialog dialog = station.trackInfoDialog();
		assertEquals("Weather Report", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		TextView description = (TextView) dialog.findViewById(R.id.description_text);
		assertEquals(View.VISIBLE, description.getVisibility());
		assertEquals("The weather report, shipped with the app.", description.getText().toString());
	}

	@Test
	public void sharingAnItemWithNoTitleAndNoUriNamesTheApp() throws Exception {
		MenuItem share = station.item(station.contextMenu(0), 4);
		station.screen.playlist = new PlaylistBuilder("Radio94521/empty", "empty")
				.addTracks(new String[] { "" }, new String[] { "" }, new String[] { "" }, new String[] { "FILE" }).build();
		station.screen.onContextItemSelected(share);
		assertEquals(station.app.getString(R.string.listening_to, station.app.getString(R.string.app_name)),
				shadowOf(station.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoAskedJustBeforeRotationShowsWhileThePlaylistLoads() throws Exception {
		List<Runnable> held = new ArrayList<>();
		// Holding AsyncTask runnables in a list keeps the info task from running before the
		// rotation; the held ones are never run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		station.screen.onContextItemSelected(station.item(station.contextMenu(0), 6));
		// Later tasks run normally again, so the recreated screen can load its playlist.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
		station.controller.recreate();
		station.screen = station.controller.get();
		// Robolectric does not restore managed dialogs; Android shows the open one again here.
		station.screen.showDialog(3);
		station.run();
		assertEquals("Weather Report", ((TextView) station.trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void closingThePausedScreenStopsTheTimeBlink() throws Exception {
		shadowOf(station.screen.getListView()).performItemClick(1);
		station.run();
		station.click(R.id.pause);
		View time = station.screen.findViewById(R.id.time_current);
		station.controller.pause().stop().destroy();
		// Visibility just after destroy; one more blink interval must leave it unchanged.
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PeriodicTimer.INTERVAL_MS));
		assertEquals(shown, time.getVisibility());
	}

	@Test
	public void stoppingBeforeTheServiceConnectsUnbindsIt() throws Exception {
		// Stopped before run, so the service connection has not been delivered yet.
		station.controller.pause().stop();
		station.run();
		List<ServiceConnection> bound = new ArrayList<>(shadowOf(station.app).getBoundServiceConnections());
		station.controller.restart();
		station.controller.stop();
		// The stop undoes the restart's bind, leaving the same connections bound as before.
		assertEquals(bound, shadowOf(station.app).getBoundServiceConnections());
	}

	@Test
	public void cacheSyncStopsTheItemPausedBeforeAnotherWasStarted() throws Exception {
		// Runs AsyncTasks inline, so each cache sync finishes within run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String paused = station.screen.playlist.getItem(1).getUri();
		shadowOf(station.screen.getListView()).performItemClick(1);
		station.run();
		station.click(R.id.pause);
		// The LOADED broadcast makes the screen sync its items with the cache; the paused item is
		// recorded as PAUSED.
		station.app.sendBroadcast(new Intent("com.dallerio.radio70.AudioCache.broadcast.LOADED"));
		station.run();
		assertEquals(CacheState.PAUSED, station.cache.getStatus(paused));

		shadowOf(station.screen.getListView()).performItemClick(2);
		station.run();
		station.app.sendBroadcast(new Intent("com.dallerio.radio70.AudioCache.broadcast.LOADED"));
		// Once another row has started, the next sync marks the earlier paused item STOPPED.
		station.run();
		assertEquals(CacheState.STOPPED, station.cache.getStatus(paused));
	}
}
