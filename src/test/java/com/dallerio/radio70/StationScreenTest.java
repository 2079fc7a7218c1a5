/*
 * Runs one shared set of station screen tests against the activity class a subclass passes in,
 * each test on a fresh StationScreenHost and a screen launched by openScreen. Tests drive the
 * screen with clicks, list rows, context and options menu picks and lifecycle steps, calling
 * host.run after each so that posted work and started services finish before the asserts. Expected
 * titles come from a string array looked up by the activity's simple name. Assertions read the
 * host's AudioService and AudioCacheService directly, which are the same instances the screen
 * binds.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that the station screens built on one template share (Radio94515-94517, 94523-94525):
 * each subclass runs them for its screen.
 */
public abstract class StationScreenTest<A extends SherlockListActivity> {
	/**
	 * The activity class under test; its simple name also selects the titles array and the
	 * expected refresh action.
	 */
	private final Class<A> type;
	StationScreenHost host;
	ActivityController<A> controller;
	A screen;
	/**
	 * Titles in playlist order; the tests treat the last entry as the live stream row.
	 */
	String[] titles;

	StationScreenTest(Class<A> type) {
		this.type = type;
	}

	@Before
	public void openScreen() {
		// The host must exist before the activity is built, because it registers the service
		// bindings and the inline AsyncTask executor that the screen uses during setup.
		host = new StationScreenHost();
		// Resolves the "<simple name>_track_titles" array resource; getIdentifier returns 0 when
		// no such array exists, and getStringArray then throws, so the test fails in setup.
		titles = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
				type.getSimpleName() + "_track_titles", "array", host.app.getPackageName()));
		// setup() runs create, start and resume; host.run afterwards delivers the bind and runs
		// the services and tasks that the launch started.
		controller = Robolectric.buildActivity(type).setup();
		host.run();
		// Read after run because the test drives this instance; tests that recreate must take
		// controller.get() again.
		screen = controller.get();
	}

	/**
	 * The same AudioService instance the screen's bind receives, so its state shows what the
	 * screen did.
	 */
	AudioService service() {
		return host.audio.get();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Wraps a bare RoboMenuItem that carries only the id in the Sherlock wrapper, since the screen
	 * handles Sherlock menu items; the result is the screen's handled flag.
	 */
	boolean select(int id) {
		return screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
	}

	@Test
	public void showsItsPlaylistAndPlaysTheClickedRow() {
		// The adapter must hold exactly one row per entry of the titles array.
		ListAdapter adapter = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
		assertEquals(titles.length, adapter.getCount());
		assertEquals(titles[1], ((AudioItem) adapter.getItem(1)).getTitle());
		// A fresh launch with an idle service plays the first track.
		assertEquals(titles[0], service().getCurrentItem().getTitle());

		// clickRow populates the list's item views first, which performItemClick needs.
		host.clickRow(screen, 1);
		assertEquals(PlayerState.Playing, service().getPlayerState());
		assertEquals(titles[1], service().getCurrentItem().getTitle());
		assertEquals(titles[1], text(R.id.track_title));
		assertEquals(View.VISIBLE, StationScreenHost.visibility(screen, R.id.pause));
		assertEquals(View.GONE, StationScreenHost.visibility(screen, R.id.play));
	}

	@Test
	public void controlsPauseResumeStopAndStep() {
		host.click(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service().getPlayerState());
		assertEquals(View.VISIBLE, StationScreenHost.visibility(screen, R.id.play));
		// While paused the time blinks; playing shows it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Half a second is enough for the pause blink to hide the time at least once; the check
		// expects INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, StationScreenHost.visibility(screen, R.id.time_current));
		host.click(screen, R.id.play);
		assertEquals(PlayerState.Playing, service().getPlayerState());
		assertEquals(View.VISIBLE, StationScreenHost.visibility(screen, R.id.time_current));

		// Traced from the launch state at titles[0]: next gives titles[1], next gives titles[2],
		// and prev returns to titles[1].
		host.click(screen, R.id.next);
		assertEquals(titles[1], service().getCurrentItem().getTitle());
		host.click(screen, R.id.next);
		host.click(screen, R.id.prev);
		assertEquals(titles[1], service().getCurrentItem().getTitle());

		host.click(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, service().getPlayerState());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void repeatAndShuffleIndicatorsCycleThroughTheModes() {
		Playlist playlist = service().getPlaylist();
		// The mode each click moves to, starting from OFF, so three clicks come back to OFF.
		RepeatMode[] cycle = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
		for (RepeatMode mode : cycle) {
			host.click(screen, R.id.indicator_repeat_box);
			assertEquals(mode, playlist.getRepeatMode());
		}
		host.click(screen, R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, playlist.getPlaylistMode());
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		host.click(screen, R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SEQUENTIAL, playlist.getPlaylistMode());
	}

	@Test
	public void contextMenuSetsSoundsSharesAndCaches() {
		Playlist playlist = service().getPlaylist();
		// Group 2 on row 1 starts SetRingtoneService; the host runs it but keeps its intent in
		// started, which is where these extras are read.
		host.choose(screen, 1, 2);
		Intent ringtone = host.lastStarted(SetRingtoneService.class);
		assertEquals(titles[1], ((AudioItem) ringtone.getParcelableExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM")).getTitle());
		assertEquals(playlist.getId(), ringtone.getStringExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", 0));

		// Group 4 starts an ACTION_SEND activity rather than a service, so it is read from the
		// screen's started activities.
		host.choose(screen, 1, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));

		// Cache for offline hands the row's URI to the downloader without autoplay.
		String uri = playlist.getItem(1).getUri();
		host.choose(screen, 1, 12);
		// The host records FileDownloader intents without running them, so the extras are intact
		// and no download changes the cache status by itself.
		Intent download = host.lastStarted(FileDownloader.class);
		assertEquals(uri, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(false, download.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
		// While it downloads the row offers to remove it from the cache, which cancels it.
		host.cache.get().setStatus(uri, CacheState.DOWNLOADING);
		// The status is set by hand because no downloader runs; while DOWNLOADING, group 12 must
		// be gone, and group 13 starts the downloader's cancel action.
		assertNull(StationScreenHost.group(StationScreenHost.contextMenu(screen, 1), 12));
		host.choose(screen, 1, 13);
		assertEquals("com.dallerio.radio70.FileDownloader.action.CANCEL", host.lastStarted(FileDownloader.class).getAction());
		// An interrupted download can be restarted or cached again.
		host.cache.get().setStatus(uri, CacheState.CANCELLED);
		// With CANCELLED, both group 18 and group 12 must be offered.
		Menu menu = StationScreenHost.contextMenu(screen, 1);
		assertNotNull(StationScreenHost.group(menu, 18));
		assertNotNull(StationScreenHost.group(menu, 12));
	}

	@Test
	public void contextMenuDeletesCachedData() throws Exception {
		String uri = service().getPlaylist().getItem(2).getUri();
		// An empty file in the cache folder, registered with a path and marked available, is
		// enough for the row to count as cached.
		File file = new File(host.cache.get().getCachePath(), "cached.mp3");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		host.cache.get().setFilePath(uri, file.getPath());
		host.cache.get().setAvailable(uri, true);
		Menu menu = StationScreenHost.contextMenu(screen, 2);
		// A cached row must not offer group 11.
		assertNull(StationScreenHost.group(menu, 11));

		// Group 19 must delete the file and the cache entry; afterwards caching, group 12, is
		// offered again.
		host.choose(screen, 2, 19);
		assertFalse(file.exists());
		assertFalse(host.cache.get().isCached(uri));
		assertNotNull(StationScreenHost.group(StationScreenHost.contextMenu(screen, 2), 12));
	}

	@Test
	public void trackInfoShowsTheRowsDetails() {
		// Group 6 on the first row opens the track info dialog, whose title and description must
		// match item 0 of the playlist.
		host.choose(screen, 0, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(service().getPlaylist().getItem(0).getDescription(),
				((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void optionsMenuSharesRefreshesAndOpensAbout() {
		// A real MenuBuilder inside the Sherlock wrapper lets onCreateOptionsMenu inflate its
		// items and the share action provider.
		MenuWrapper menu = new MenuWrapper(new MenuBuilder(screen));
		screen.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
		assertNotNull(menu.findItem(R.id.refresh));

		assertTrue(select(R.id.refresh));
		// The refresh request is a started service: after run, the last entry in started must
		// carry the action built from the screen's simple name, and the list must keep its row
		// count.
		host.run();
		assertEquals("com.dallerio.radio70." + type.getSimpleName() + ".PlaylistManager.action.EXPAND",
				host.started.get(host.started.size() - 1).getAction());
		assertEquals(titles.length, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());

		assertTrue(select(R.id.stop));
		host.run();
		assertEquals(PlayerState.Stopped, service().getPlayerState());

		// About and preferences are not checked as handled; only the shown dialog and the started
		// activity are asserted.
		select(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		select(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keepsPlaybackAndTitleWhenRecreatedOrRestarted() {
		host.clickRow(screen, 1);
		// recreate destroys and rebuilds the activity; run lets the new instance rebind and sync
		// with the service, which kept playing.
		controller.recreate();
		host.run();
		screen = controller.get();
		assertEquals(titles[1], service().getCurrentItem().getTitle());
		assertEquals(PlayerState.Playing, service().getPlayerState());
		assertEquals(titles[1], text(R.id.track_title));

		// Leaving and coming back: pause and stop, then restart and resume, with run after each so
		// binds and syncs complete.
		controller.pause().stop();
		host.run();
		controller.restart().resume();
		host.run();
		assertEquals(titles[1], service().getCurrentItem().getTitle());
		assertEquals(View.VISIBLE, StationScreenHost.visibility(screen, R.id.pause));
	}

	@Test
	public void liveStreamIsNeitherRingtoneNorCached() {
		// The last row is the live stream; started is cleared so that lastStarted only sees
		// intents from this pick.
		int live = titles.length - 1;
		host.started.clear();
		// Group 3 on the live row must start no SetRingtoneService and must toast the alarm sound
		// refusal.
		host.choose(screen, live, 3);
		assertNull(host.lastStarted(SetRingtoneService.class));
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(StationScreenHost.group(StationScreenHost.contextMenu(screen, live), 12));
	}

	@Test
	public void stoppingBeforeTheServiceConnectsUnbindsIt() {
		// Snapshots the connections left after a full stop; restart binds and stop follows at once
		// with no run between, so the bind is not yet delivered and stop must still drop it.
		controller.pause().stop();
		host.run();
		List<ServiceConnection> bound = new ArrayList<>(shadowOf(host.app).getBoundServiceConnections());
		controller.restart();
		controller.stop();
		assertEquals(bound, shadowOf(host.app).getBoundServiceConnections());
	}

	@Test
	public void trackInfoAskedJustBeforeRotationShowsWhileThePlaylistLoads() {
		// While held collects AsyncTask work, the track info pick queues its task without running
		// it, so the dialog is asked for while its data is still loading.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		screen.onContextItemSelected(StationScreenHost.group(StationScreenHost.contextMenu(screen, 0), 6));
		// Inline execution is restored before recreate so that the new instance's tasks run; the
		// held runnables are never run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		// Robolectric does not restore managed dialogs; Android shows the open one again here.
		controller.get().showDialog(3);
		// run delivers the recreated screen's binds and loads, after which the reopened dialog
		// must show the first title.
		host.run();
		assertEquals(titles[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void closingThePausedScreenStopsTheTimeBlink() {
		host.click(screen, R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		// Visibility is read after destroy; idling one blink interval must then leave it
		// unchanged, which fails if the blink timer still ticks.
		controller.pause().stop().destroy();
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PeriodicTimer.INTERVAL_MS));
		assertEquals(shown, time.getVisibility());
	}

	@Test
	public void cacheSyncStopsTheItemPausedBeforeAnotherWasStarted() {
		// Row 1's URI, read before the clicks so it names the item that gets paused.
		String paused = service().getPlaylist().getItem(1).getUri();
		host.clickRow(screen, 1);
		host.click(screen, R.id.pause);
		// The LOADED broadcast makes the screen sync playback state into the cache, so the paused
		// item is first recorded as PAUSED.
		host.app.sendBroadcast(new Intent("com.dallerio.radio70.AudioCache.broadcast.LOADED"));
		host.run();
		assertEquals(CacheState.PAUSED, host.cache.get().getStatus(paused));

		// Starting row 2 and syncing again must turn the item paused earlier into STOPPED.
		host.clickRow(screen, 2);
		host.app.sendBroadcast(new Intent("com.dallerio.radio70.AudioCache.broadcast.LOADED"));
		host.run();
		assertEquals(CacheState.STOPPED, host.cache.get().getStatus(paused));
	}
}
