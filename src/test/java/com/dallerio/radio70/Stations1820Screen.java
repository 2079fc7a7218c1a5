/*
 * Drives one screen class, chosen by the subclass, through list rows, button clicks, context and
 * options menus and lifecycle steps, each test on a fresh StationScreenHost and screen. The fields
 * copy the host's application and service controllers, so tests read AudioService and
 * AudioCacheService state directly. After each action run hands posted work and started services
 * to the host; where the screen finishes work on other threads, await polls instead until a
 * condition holds or ten seconds pass. Tests expect a four-row playlist whose last row is a live
 * stream, and find context menu entries by group id.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Radio94518-94520 screens, run through each screen's own code, with the host's
 * part: the bound AudioService and AudioCacheService, and the services a screen starts, run as
 * Android would run them. MediaPlayer is Robolectric's shadow.
 */
abstract class Stations1820Screen<T extends SherlockListActivity> {

	/**
	 * Screen class chosen by the subclass; buildActivity makes a new instance of it for each test.
	 */
	private final Class<T> type;
	StationScreenHost host;
	/**
	 * Shorthand copies of the host's fields, set in openTheScreen before the screen is built.
	 */
	Application app;
	ServiceController<AudioCacheService> cache;
	ServiceController<AudioService> audio;
	ActivityController<T> controller;
	T screen;

	Stations1820Screen(Class<T> type) {
		this.type = type;
	}

	@Before
	public void openTheScreen() throws Exception {
		// The host comes first, so the bindings and the inline AsyncTask executor are in place
		// before setup() creates the screen.
		host = new StationScreenHost();
		app = host.app;
		cache = host.cache;
		audio = host.audio;
		// setup() runs the launch lifecycle up to resume; run then delivers the service bind and
		// the first track start that showsItsPlaylistAndStartsTheFirstTrack asserts.
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		run();
	}

	/** Delivers what is posted and runs the started services until the app is quiet. */
	void run() {
		host.run();
	}

	/** Runs the app until done holds (tasks on their own threads report to the main looper). */
	void await(BooleanSupplier done) throws Exception {
		// The deadline is ten seconds from now, by wall clock.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails with "timed out" once the deadline passes while done is still false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives worker threads time to post their results; run then delivers them on
			// the main looper and runs any services they started.
			Thread.sleep(10);
			run();
		}
	}

	PlayerState state() {
		return audio.get().getPlayerState();
	}

	Playlist playlist() {
		return audio.get().getPlaylist();
	}

	ListView list() {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	String title(int row) {
		// The title as the adapter holds it, so expectations come from the shown list rather than
		// from resources.
		return ((AudioItem) list().getAdapter().getItem(row)).getTitle();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	void click(int id) throws Exception {
		((View.OnClickListener) screen).onClick(screen.findViewById(id));
		run();
	}

	/** The context menu of a row, as a long press builds it. */
	ContextMenu contextMenu(int row) {
		// A real ContextMenuBuilder, unlike the host's proxy over RoboMenu; the menu info carries
		// the list and uses the row as both position and id.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(list(), row, row));
		return menu;
	}

	static MenuItem item(ContextMenu menu, int group) {
		// Returns the first item whose group id matches, or null; the group id is how the screen
		// tells its context menu choices apart.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		}
		return null;
	}

	void select(int row, int group) throws Exception {
		// item may be null when the row lacks that group; it is passed on unchanged.
		screen.onContextItemSelected(item(contextMenu(row), group));
		run();
	}

	/** Waits for the track info dialog to show. */
	void awaitTrackInfo() throws Exception {
		// Ready only once the latest dialog exists, is showing and has a title_text view; a latest
		// dialog without that view does not count.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
	}

	/** A text view of the dialog shown last (the track info dialog). */
	static String dialogText(int id) {
		// Throws NullPointerException when no dialog has been shown or the latest one lacks that
		// view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void showsItsPlaylistAndStartsTheFirstTrack() {
		// The screens under test must list four rows and start playing the first one at launch.
		assertEquals(4, list().getAdapter().getCount());
		assertEquals(PlayerState.Playing, state());
		assertEquals(title(0), text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void rowClickPlaysThatTrack() throws Exception {
		// Null view, position 2 and id 2: the list hands the click to the screen's item listener
		// as a tap would.
		list().performItemClick(null, 2, 2);
		run();
		assertEquals(PlayerState.Playing, state());
		assertEquals(title(2), audio.get().getCurrentItem().getTitle());
		assertEquals(title(2), text(R.id.track_title));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
		click(R.id.pause);
		assertEquals(PlayerState.Paused, state());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// Half a second hides the time once while paused; the second wait after play checks that
		// the blink has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));

		click(R.id.play);
		assertEquals(PlayerState.Playing, state());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
		// From row 0, next shows row 1 and prev returns to index 0.
		click(R.id.next);
		assertEquals(title(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(title(0), text(R.id.track_title));
		assertEquals(0, playlist().getCurrentIndex());
	}

	@Test
	public void stopClearsTheTitle() throws Exception {
		click(R.id.stop);
		assertEquals(PlayerState.Stopped, state());
		assertEquals("", text(R.id.track_title));
		// After stop the play button is shown again.
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void repeatAndShuffleIndicatorsGoRoundTheirModes() throws Exception {
		// Each click moves OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF; only the toast of
		// the last click is checked.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ONE_TRACK, playlist().getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, playlist().getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.OFF, playlist().getRepeatMode());
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, playlist().getPlaylistMode());
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SEQUENTIAL, playlist().getPlaylistMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuSetsTheTrackAsNotificationSound() throws Exception {
		// No run here, so the SetRingtoneService intent is still first in the application's
		// started-service queue and its extras are read straight from it.
		screen.onContextItemSelected(item(contextMenu(1), 2));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		AudioItem item = intent.getParcelableExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM");
		assertEquals(title(1), item.getTitle());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(playlist().getId(), intent.getStringExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void soundsThatCannotBeSetAreRefused() throws Exception {
		// Row 3 is the live stream: it offers no group 12, and group 1 on it must toast the
		// ringtone refusal.
		ContextMenu live = contextMenu(3);
		assertNull(item(live, 12));
		screen.onContextItemSelected(item(live, 1));
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());

		// With storage removed, group 3 on a file row must toast the alarm sound refusal; the
		// empty queue then shows that neither refusal started a service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.onContextItemSelected(item(contextMenu(1), 3));
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void contextMenuSharesTheTrack() throws Exception {
		select(0, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.listening_to, title(0)), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contextMenuCachesForOfflineAndRemovesFromCache() throws Exception {
		String uri = playlist().getItemUri(1);
		// The request queues the item in the cache and starts FileDownloader, which the host
		// records but does not run.
		select(1, 12);
		assertEquals(CacheState.QUEUED, cache.get().getStatus(uri));
		assertEquals(uri, host.lastStarted(FileDownloader.class).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

		// what FileDownloader leaves: the file in the cache folder
		File file = new File(cache.get().getFilePath(uri));
		// Creates the file at the path the cache service assigns to the URI; createNewFile
		// returning true shows it did not exist yet.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// Marked available, the row counts as cached: group 12 disappears, and group 19 removes
		// the entry.
		cache.get().setAvailable(uri, true);
		ContextMenu menu = contextMenu(1);
		assertNull(item(menu, 12));
		screen.onContextItemSelected(item(menu, 19));
		// Removal finishes off the main thread, so await polls isCached until it turns false
		// before the file is checked.
		await(() -> !cache.get().isCached(uri));
		assertFalse(file.exists());
	}

	@Test
	public void trackInfoShowsTheAssetTrackAndSurvivesRecreation() throws Exception {
		// Group 6 opens track info, whose content loads asynchronously, so the test waits for the
		// dialog before reading it.
		select(0, 6);
		awaitTrackInfo();
		assertEquals(title(0), dialogText(R.id.title_text));

		// After recreate the latest dialog must still show the first row's title.
		controller.recreate();
		run();
		assertEquals(title(0), dialogText(R.id.title_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsTitle() throws Exception {
		select(3, 6);
		awaitTrackInfo();
		// For the live stream only the start of the title is fixed; more text may follow it.
		assertTrue(dialogText(R.id.title_text).startsWith(title(3)));
	}

	@Test
	public void trackInfoOfAFileShowsItsTitle() throws Exception {
		select(1, 6);
		awaitTrackInfo();
		assertEquals(title(1), dialogText(R.id.title_text));
	}

	@Test
	public void contextMenuPausesResumesAndStopsTheCurrentTrack() throws Exception {
		// Row 0 is playing, so group 14 is absent; groups 16, 15 and 17 then pause, resume and
		// stop, after which group 14 is offered.
		assertNull(item(contextMenu(0), 14));
		select(0, 16);
		assertEquals(PlayerState.Paused, state());
		select(0, 15);
		assertEquals(PlayerState.Playing, state());
		select(0, 17);
		assertEquals(PlayerState.Stopped, state());
		assertNotNull(item(contextMenu(0), 14));
	}

	@Test
	public void recreationKeepsPlaybackAndTitle() throws Exception {
		// Plays row 2 so that recreation has a non-first index to keep.
		list().performItemClick(null, 2, 2);
		run();
		controller.recreate();
		// The recreated activity is a new instance; screen is reassigned before run so later view
		// lookups reach it.
		screen = controller.get();
		run();
		assertEquals(PlayerState.Playing, state());
		assertEquals(2, playlist().getCurrentIndex());
		assertEquals(title(2), text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(4, list().getAdapter().getCount());
	}

	@Test
	public void optionsMenuRefreshesStopsAndOpensPreferences() throws Exception {
		// A real MenuBuilder wrapped for Sherlock, so the screen inflates real items that are then
		// found again by id.
		Menu menu = new MenuWrapper(new MenuBuilder(screen));
		screen.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// While the refresh runs its item shows an action view; run lets it finish, and the view
		// is removed.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		run();
		assertNull(menu.findItem(R.id.refresh).getActionView());

		screen.onOptionsItemSelected(menu.findItem(R.id.stop));
		run();
		assertEquals(PlayerState.Stopped, state());

		screen.onOptionsItemSelected(menu.findItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(menu.findItem(R.id.about));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingAndComingBackKeepsPlaybackAndTheList() throws Exception {
		list().performItemClick(null, 2, 2);
		run();
		controller.pause().stop();
		run();
		// The full return path, restart, start and resume, with run before and after so the screen
		// rebinds.
		controller.restart().start().resume();
		run();
		assertEquals(PlayerState.Playing, state());
		assertEquals(title(2), text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(4, list().getAdapter().getCount());
		assertEquals(2, playlist().getCurrentIndex());
	}

	@Test
	public void stoppingBeforeTheServiceConnectsUnbindsIt() {
		controller.pause().stop();
		run();
		// Snapshot after a full stop; restart binds and stop follows with no run between, so the
		// unbind must happen before the connection is delivered.
		List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
		controller.restart();
		controller.stop();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections());
	}

	@Test
	public void trackInfoAskedJustBeforeRotationShowsWhileThePlaylistLoads() throws Exception {
		String title = title(0);
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work is held and never run, so track info is asked for while its data has not
		// loaded.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		screen.onContextItemSelected(item(contextMenu(0), 6));
		// Inline execution is restored before recreate so that the recreated screen's tasks run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		// Robolectric does not restore managed dialogs; Android shows the open one again here.
		controller.get().showDialog(3);
		// screen points at the new instance before run and the wait.
		screen = controller.get();
		run();
		awaitTrackInfo();
		assertEquals(title, dialogText(R.id.title_text));
	}

	@Test
	public void closingThePausedScreenStopsTheTimeBlink() throws Exception {
		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		// After destroy the time's visibility must stay the same over one blink interval.
		controller.pause().stop().destroy();
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PeriodicTimer.INTERVAL_MS));
		assertEquals(shown, time.getVisibility());
	}

	@Test
	public void cacheSyncStopsTheItemPausedBeforeAnotherWasStarted() throws Exception {
		// Row 1's URI, checked after pausing it and again after row 2 starts.
		String paused = playlist().getItem(1).getUri();
		host.clickRow(screen, 1);
		click(R.id.pause);
		// LOADED makes the screen sync playback into the cache: the paused item becomes PAUSED,
		// then STOPPED once another item starts.
		app.sendBroadcast(new Intent("com.dallerio.radio70.AudioCache.broadcast.LOADED"));
		run();
		assertEquals(CacheState.PAUSED, cache.get().getStatus(paused));

		host.clickRow(screen, 2);
		app.sendBroadcast(new Intent("com.dallerio.radio70.AudioCache.broadcast.LOADED"));
		run();
		assertEquals(CacheState.STOPPED, cache.get().getStatus(paused));
	}
}
