/*
 * Opens Radio94522 as a launched screen, with AudioService and AudioCacheService bound and run,
 * and drives it through list clicks, buttons, context and options menus, dialogs, lifecycle
 * changes and cache broadcasts. The nested Station harness does the setup: it registers fake media
 * for the station's remote tracks and its bundled asset, and it binds the two services before the
 * screen starts. After each action it idles the main looper and delivers every started service
 * intent by hand. Intents for services it does not run are kept in others for tests to inspect.
 * Each test gets a fresh Station, and tearDown resets DataSource.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio94522 opened as the launcher opens it, with AudioService, AudioCacheService and its playlist
 * manager run as the host would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94522Test {

	/** Runs a station screen and the services it starts. Radio94521Test uses it too. */
	static class Station<T extends Activity> {
		final Application app = RuntimeEnvironment.getApplication();
		/**
		 * Created before the screen, so the screen's bind intent is answered with this instance's
		 * binder; tests read its player state and current item.
		 */
		final AudioService audio;
		/**
		 * Bound the same way; tests read each uri's cache status from it.
		 */
		final AudioCacheService cache;
		/** Started services the harness does not run (ringtone, downloader, cache loader...). */
		final List<Intent> others = new ArrayList<>();
		/**
		 * Drives lifecycle steps such as pause, stop, restart and recreate.
		 */
		final ActivityController<T> controller;
		/**
		 * Reassigned after each recreate, since the controller then holds a new activity.
		 */
		T screen;

		/**
		 * Media and bindings are registered before setup, because setup starts the screen, which
		 * binds to both services.
		 */
		Station(Class<T> type, String name) throws Exception {
			// Reports external storage as mounted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Track files come from the array named after the screen plus "_track_files", for
			// example Radio94522_track_files.
			for (String file : app.getResources().getStringArray(
					app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()))) {
				if (file.startsWith("http")) {
					// Each http track is known to ShadowMediaPlayer as 4000 ms long with no
					// preparation delay, so it can be prepared and played.
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(4000, 0));
				}
			}
			// Asset tracks reach the player as file descriptors; this names each one "asset@" plus
			// its start offset, so the entry registered below matches it.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
			try (AssetFileDescriptor afd = app.getAssets().openFd(
					name + "/radio_playlist_464011_378700_" + name.substring(5) + "/weather_report.mp3")) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
						new ShadowMediaPlayer.MediaInfo(4000, 0));
			}
			// Bound by action: an intent with this START action for this class gets this service's
			// binder.
			audio = service(AudioService.class, "com.dallerio.radio70.audio.action.START");
			cache = service(AudioCacheService.class, "com.dallerio.radio70.AudioCache.action.START");
			controller = Robolectric.buildActivity(type).setup();
			screen = controller.get();
			// Delivers the service intents the screen sent while starting.
			run();
		}

		/** The service the screen binds with its bind intent. */
		private <S extends Service> S service(Class<S> type, String bindAction) {
			// create runs onCreate; onBind(null) supplies the binder that the screen receives.
			S created = Robolectric.buildService(type).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bindAction, null, app, type),
					new ComponentName(app, type), created.onBind(null));
			return created;
		}

		/** Idles the main looper and hands each started service its intent, until none is left. */
		@SuppressWarnings("unchecked")
		void run() throws Exception {
			// At most 50 rounds, so services that keep starting each other end the loop instead of
			// hanging; each round handles one intent.
			for (int i = 0; i < 50; i++) {
				// Idling first lets posted work run and send its intents before the next one is
				// taken.
				shadowOf(Looper.getMainLooper()).idle();
				Intent intent = shadowOf(app).getNextStartedService();
				if (intent == null) {
					return;
				}
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (intent.getAction() == null && (type == AudioService.class || type == AudioCacheService.class)) {
					continue; // a bind (Robolectric lists them with the started services)
				} else if (type == AudioService.class) {
					// startId 1 every time; these are the bound instances, so started and bound
					// calls reach the same object.
					audio.onStartCommand(intent, 0, 1);
				} else if (type == AudioCacheService.class) {
					cache.onStartCommand(intent, 0, 1);
				} else if (type.getSimpleName().endsWith("_PlaylistManager") || type == AudioCacheLoader.class
						|| type == AudioCacheSaver.class) {
					// Each one runs as a one-shot IntentService: create, handle the intent,
					// destroy.
					Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
				} else {
					// Kept for inspection; the download test reads the last one.
					others.add(intent);
				}
			}
		}

		/** The screen's context menu for a row. */
		ContextMenuBuilder contextMenu(int row) {
			ListView list = ((android.app.ListActivity) screen).getListView();
			ContextMenuBuilder menu = new ContextMenuBuilder(screen);
			// Both position and id of the menu info are set to the row.
			screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
			return menu;
		}

		MenuItem item(ContextMenuBuilder menu, int group) {
			// Returns the first item in the group; tests pick actions by group: 2 ringtone, 4
			// share, 6 track info, 12 download, 14 play, 16 pause.
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getGroupId() == group) {
					return menu.getItem(i);
				}
			}
			throw new AssertionError("no group " + group);
		}

		void option(int id) throws Exception {
			((com.actionbarsherlock.app.SherlockListActivity) screen)
					.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
			run();
		}

		void click(int id) throws Exception {
			// performClick runs the view's listener; run then delivers any service work it caused.
			screen.findViewById(id).performClick();
			run();
		}

		String text(int id) {
			return ((TextView) screen.findViewById(id)).getText().toString();
		}

		boolean shown(int id) {
			// Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
			return screen.findViewById(id).getVisibility() == View.VISIBLE;
		}

		/** Waits for the track info dialog that a background task fills. */
		AlertDialog trackInfoDialog() throws Exception {
			// Up to 100 tries 20 ms apart, roughly two seconds, running the harness between tries
			// so the filling task can finish; only a showing dialog that has a title_text view
			// counts.
			for (int i = 0; i < 100; i++) {
				android.app.Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
					return (AlertDialog) dialog;
				}
				Thread.sleep(20);
				run();
			}
			throw new AssertionError("no track info dialog");
		}
	}

	Station<Radio94522> station;

	@Before
	public void setUp() throws Exception {
		station = new Station<>(Radio94522.class, "Radio94522");
	}

	@After
	public void tearDown() {
		// Clears the DataSource transform the harness installed.
		DataSource.reset();
	}

	@Test
	public void showsItsPlaylistAndPlaysAClickedRow() throws Exception {
		ListView list = station.screen.getListView();
		// The station's playlist has four rows; row 1 is Evening News.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Evening News", ((AudioItem) list.getAdapter().getItem(1)).getTitle());

		shadowOf(list).performItemClick(2);
		station.run();
		assertTrue(station.audio.isPlaying());
		// Clicking row 2 plays Classic Hits, and the screen shows its title with pause in place of
		// play.
		assertEquals("Classic Hits", station.audio.getCurrentItem().getTitle());
		assertEquals("Classic Hits", station.text(R.id.track_title));
		assertTrue(station.shown(R.id.pause));
		assertFalse(station.shown(R.id.play));
	}

	@Test
	public void controlsDriveTheServiceAndFollowItsState() throws Exception {
		shadowOf(station.screen.getListView()).performItemClick(1);
		station.run();
		station.click(R.id.pause);
		// Each button goes through the service; the run after every click lets the new state reach
		// the screen.
		assertEquals(PlayerState.Paused, station.audio.getPlayerState());
		assertTrue(station.shown(R.id.play));
		station.click(R.id.play);
		assertTrue(station.audio.isPlaying());
		station.click(R.id.next);
		// From Evening News at row 1, next moves to Classic Hits at row 2, and prev comes back.
		assertEquals("Classic Hits", station.audio.getCurrentItem().getTitle());
		station.click(R.id.prev);
		assertEquals("Evening News", station.audio.getCurrentItem().getTitle());
		station.click(R.id.stop);
		assertEquals(PlayerState.Stopped, station.audio.getPlayerState());
		// Stop resets the shown time to 0:00.
		assertEquals("0:00", station.text(R.id.time_current));
		assertTrue(station.shown(R.id.play));
	}

	@Test
	public void repeatAndShuffleBoxesCycleFromTheCurrentMode() throws Exception {
		// Starting from OFF, each click moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
		// time with the matching toast.
		String[] toasts = { "repeating_current_song", "repeating_all_songs", "repeat_is_off" };
		RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
		for (int i = 0; i < 3; i++) {
			station.click(R.id.indicator_repeat_box);
			assertEquals(modes[i], station.screen.playlist.getRepeatMode());
			assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		station.click(R.id.indicator_shuffle_box);
		// Shuffle toggles between SHUFFLE and SEQUENTIAL, with a toast when it turns off.
		assertEquals(PlaylistMode.SHUFFLE, station.screen.playlist.getPlaylistMode());
		station.click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SEQUENTIAL, station.screen.playlist.getPlaylistMode());
		assertEquals(string("audio_shuffle_is_off"), ShadowToast.getTextOfLatestToast());
	}

	private String string(String name) {
		// Looks up a string resource by its name, so tests can list strings as plain names.
		return station.app.getString(station.app.getResources().getIdentifier(name, "string", station.app.getPackageName()));
	}

	@Test
	public void contextMenuStartsTheRightServices() throws Exception {
		ContextMenuBuilder menu = station.contextMenu(1);
		// Row 1's menu is titled with its track.
		assertEquals("Evening News", menu.getHeaderTitle().toString());
		// Group 2 sends SetRingtoneService the item, its asset folder and the notification
		// ringtone type.
		station.screen.onContextItemSelected(station.item(menu, 2));
		Intent ringtone = shadowOf(station.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Evening News", ((AudioItem) ringtone.getParcelableExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM")).getTitle());
		assertEquals("Radio94522/radio_playlist_464011_378700_94522",
				ringtone.getStringExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER"));

		String uri = station.screen.playlist.getItemUri(1);
		// Group 12 queues the track in the cache and starts FileDownloader with its uri; the
		// downloader is not run, so its intent ends up last in others.
		station.screen.onContextItemSelected(station.item(menu, 12));
		station.run();
		assertEquals(CacheState.QUEUED, station.cache.getStatus(uri));
		Intent download = station.others.get(station.others.size() - 1);
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(uri, download.getStringExtra("com.dallerio.radio70.extra.FROM_URI"));

		// Group 4 starts an ACTION_SEND whose text names the track.
		station.screen.onContextItemSelected(station.item(menu, 4));
		Intent share = shadowOf(station.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Evening News"));

		// The current, playing row offers pause and stop instead of play now.
		station.screen.onContextItemSelected(station.item(menu, 14));
		station.run();
		assertTrue(station.audio.isPlaying());
		// Group 16 on the rebuilt menu pauses the service.
		station.screen.onContextItemSelected(station.item(station.contextMenu(1), 16));
		station.run();
		assertEquals(PlayerState.Paused, station.audio.getPlayerState());
	}

	@Test
	public void trackInfoShowsTheItemWithItsDescription() throws Exception {
		station.screen.onContextItemSelected(station.item(station.contextMenu(0), 6));
		AlertDialog dialog = station.trackInfoDialog();
		assertEquals("Weather Report", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		TextView description = (TextView) dialog.findViewById(R.id.description_text);
		assertEquals(View.VISIBLE, description.getVisibility());
		assertEquals("The weather report, shipped with the app.", description.getText().toString());
		// The positive button closes the dialog and clears showingTrackInfo.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		station.run();
		assertFalse(station.screen.showingTrackInfo);
	}

	@Test
	public void trackInfoWithoutAnItemSaysSo() throws Exception {
		// Dialog 3 is the track info dialog; shown without a chosen item, it gives a toast
		// instead.
		station.screen.showDialog(3);
		station.run();
		assertEquals(string("unable_to_get_track_info"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuStopsRefreshesSharesAndOpensPreferences() throws Exception {
		shadowOf(station.screen.getListView()).performItemClick(2);
		station.run();
		// Option ids drive stop, repeat all, refresh, share, preferences and about in turn, each
		// followed by a run.
		station.option(R.id.stop);
		assertEquals(PlayerState.Stopped, station.audio.getPlayerState());
		station.option(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, station.screen.playlist.getRepeatMode());
		station.option(R.id.refresh);
		// Refresh reloads the same four rows.
		assertEquals(4, station.screen.getListView().getAdapter().getCount());
		station.option(R.id.share);
		assertEquals(Intent.ACTION_SEND, shadowOf(station.screen).getNextStartedActivity().getAction());
		station.option(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(station.screen).getNextStartedActivity().getComponent().getClassName());
		station.option(R.id.about);
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void recreationKeepsPlaybackAndTitle() throws Exception {
		shadowOf(station.screen.getListView()).performItemClick(2);
		station.run();
		// recreate builds a new activity; the harness must point at it, then run so it rebinds and
		// reloads.
		station.controller.recreate();
		station.screen = station.controller.get();
		station.run();
		assertEquals(4, station.screen.getListView().getAdapter().getCount());
		assertEquals("Classic Hits", station.text(R.id.track_title));
		assertTrue(station.shown(R.id.pause));
		// The playing row, 2, stays current, and the title and pause button come back.
		assertEquals(2, station.screen.playlist.getCurrentIndex());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayingStopsIt() throws Exception {
		shadowOf(station.screen.getListView()).performItemClick(1);
		station.run();
		station.click(R.id.pause);
		View time = station.screen.findViewById(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PeriodicTimer.INTERVAL_MS));
		// One interval after the pause the time is hidden, the blink's first step.
		assertEquals(View.INVISIBLE, time.getVisibility());
		station.click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PeriodicTimer.INTERVAL_MS * 3));
		// Three intervals after play it must be visible, so playing ended the blink with the time
		// shown.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void sharingAnItemWithNoTitleAndNoUriNamesTheApp() throws Exception {
		MenuItem share = station.item(station.contextMenu(0), 4);
		station.screen.playlist = new PlaylistBuilder("Radio94522/empty", "empty")
				.addTracks(new String[] { "" }, new String[] { "" }, new String[] { "" }, new String[] { "FILE" }).build();
		station.screen.onContextItemSelected(share);
		assertEquals(station.app.getString(R.string.listening_to, station.app.getString(R.string.app_name)),
				shadowOf(station.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoAskedJustBeforeRotationShowsWhileThePlaylistLoads() throws Exception {
		List<Runnable> held = new ArrayList<>();
		// Held AsyncTask runnables are never run, so the track info request is still pending when
		// the screen rotates.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		station.screen.onContextItemSelected(station.item(station.contextMenu(0), 6));
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
		station.controller.recreate();
		station.screen = station.controller.get();
		// Robolectric does not restore managed dialogs; Android shows the open one again here.
		station.screen.showDialog(3);
		station.run();
		// With tasks running again, the recreated screen loads its playlist and fills the dialog.
		assertEquals("Weather Report", ((TextView) station.trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void closingThePausedScreenStopsTheTimeBlink() throws Exception {
		shadowOf(station.screen.getListView()).performItemClick(1);
		station.run();
		station.click(R.id.pause);
		View time = station.screen.findViewById(R.id.time_current);
		station.controller.pause().stop().destroy();
		int shown = time.getVisibility();
		// Blink state at destroy; an interval later it must not have changed, so destroy stopped
		// the timer.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PeriodicTimer.INTERVAL_MS));
		assertEquals(shown, time.getVisibility());
	}

	@Test
	public void stoppingBeforeTheServiceConnectsUnbindsIt() throws Exception {
		// Stopped before run: the bind was asked for, but its connection has not been delivered.
		station.controller.pause().stop();
		station.run();
		List<ServiceConnection> bound = new ArrayList<>(shadowOf(station.app).getBoundServiceConnections());
		station.controller.restart();
		station.controller.stop();
		// Restart binds again and the stop must undo it, leaving the same connections as before.
		assertEquals(bound, shadowOf(station.app).getBoundServiceConnections());
	}

	@Test
	public void cacheSyncStopsTheItemPausedBeforeAnotherWasStarted() throws Exception {
		// AsyncTasks run inline, so each sync completes within run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String paused = station.screen.playlist.getItem(1).getUri();
		shadowOf(station.screen.getListView()).performItemClick(1);
		station.run();
		station.click(R.id.pause);
		// LOADED makes the screen sync with the cache; the paused item is recorded as PAUSED.
		station.app.sendBroadcast(new Intent("com.dallerio.radio70.AudioCache.broadcast.LOADED"));
		station.run();
		assertEquals(CacheState.PAUSED, station.cache.getStatus(paused));

		shadowOf(station.screen.getListView()).performItemClick(2);
		station.run();
		station.app.sendBroadcast(new Intent("com.dallerio.radio70.AudioCache.broadcast.LOADED"));
		station.run();
		// After row 2 starts, the next sync stops the earlier paused item.
		assertEquals(CacheState.STOPPED, station.cache.getStatus(paused));
	}
}
