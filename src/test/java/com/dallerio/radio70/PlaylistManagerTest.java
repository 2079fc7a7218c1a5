/*
 * Drives each station's playlist manager IntentService through one table, MANAGERS, because the
 * eleven classes are given the same kinds of intent and differ in the names of their static
 * playlist accessors. Where a test needs it, it puts a playlist in the manager's static slot, runs
 * one command synchronously with run(), then reads the status the manager wrote to its shared
 * preferences and the broadcast it sent. The tests cover expanding with and without saving, saving
 * and loading back, a cancel that precedes a load or an expand, and loads of a missing, stale or
 * broken file.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Runs LOAD, EXPAND, SAVE and CANCEL through each playlist manager with the intents and static
 * hand-over the station screens use.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of every extra key, as in EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.dallerio.radio70.PlaylistManager.extra.";

	/** A manager, its static playlist slot, and the station whose track arrays it expands. */
	static class Manager {
		final Class<? extends IntentService> type;
		final String station;
		final String arrays;
		final Consumer<Playlist> setPlaylist;
		final Supplier<Playlist> getPlaylist;

		Manager(Class<? extends IntentService> type, String arrays, Consumer<Playlist> set, Supplier<Playlist> get) {
			this.type = type;
			// The station is the first ten characters of the class name, so
			// Radio94515_PlaylistManager gives Radio94515; it names the actions, the preferences,
			// the file and the broadcasts.
			this.station = type.getSimpleName().substring(0, 10);
			// Prefix of the track array resources; it is given separately from the station, so the
			// two can differ.
			this.arrays = arrays;
			this.setPlaylist = set;
			this.getPlaylist = get;
		}
	}

	static final Manager[] MANAGERS = {
		new Manager(Radio94515_PlaylistManager.class, "Radio94515", Radio94515_PlaylistManager::setCurrentPlaylist, Radio94515_PlaylistManager::getCurrentPlaylist),
		new Manager(Radio94516_PlaylistManager.class, "Radio94516", Radio94516_PlaylistManager::setCurrentPlaylist, Radio94516_PlaylistManager::getCurrentPlaylist),
		new Manager(Radio94517_PlaylistManager.class, "Radio94517", Radio94517_PlaylistManager::setCurrentPlaylist, Radio94517_PlaylistManager::getCurrentPlaylist),
		new Manager(Radio94518_PlaylistManager.class, "Radio94518", Radio94518_PlaylistManager::setCurrentPlaylist, Radio94518_PlaylistManager::getCurrentPlaylist),
		new Manager(Radio94519_PlaylistManager.class, "Radio94519", Radio94519_PlaylistManager::setPlaylist, Radio94519_PlaylistManager::getPlaylist),
		new Manager(Radio94520_PlaylistManager.class, "Radio94520", Radio94520_PlaylistManager::setPlaylist, Radio94520_PlaylistManager::getPlaylist),
		new Manager(Radio94521_PlaylistManager.class, "Radio94522", Radio94521_PlaylistManager::setCurrentPlaylist, Radio94521_PlaylistManager::getCurrentPlaylist),
		new Manager(Radio94522_PlaylistManager.class, "Radio94522", Radio94522_PlaylistManager::setCurrentPlaylist, Radio94522_PlaylistManager::getCurrentPlaylist),
		new Manager(Radio94523_PlaylistManager.class, "Radio94524", Radio94523_PlaylistManager::setCurrentPlaylist, Radio94523_PlaylistManager::getCurrentPlaylist),
		new Manager(Radio94524_PlaylistManager.class, "Radio94524", Radio94524_PlaylistManager::setCurrentPlaylist, Radio94524_PlaylistManager::getCurrentPlaylist),
		new Manager(Radio94525_PlaylistManager.class, "Radio94525", Radio94525_PlaylistManager::setLoadedPlaylist, Radio94525_PlaylistManager::getLoadedPlaylist),
	};

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private Intent intent(Manager m, String action) {
		// For Radio94515 and LOAD, this gives the action
		// com.dallerio.radio70.Radio94515.PlaylistManager.action.LOAD and the file name
		// Radio94515_playlist.json.
		return new Intent("com.dallerio.radio70." + m.station + ".PlaylistManager.action." + action, null, app, m.type)
				.putExtra(EXTRA + "FILENAME", m.station + "_playlist.json");
	}

	private int array(Manager m, String kind) {
		// Looks up a resource such as Radio94515_track_files among the app's arrays; getIdentifier
		// returns 0 when no such resource exists.
		return app.getResources().getIdentifier(m.arrays + "_track_" + kind, "array", app.getPackageName());
	}

	/** The station screen's expandPlaylist: an empty shell handed over statically, then EXPAND. */
	private Intent expandIntent(Manager m) {
		// For Radio94519 the id is Radio94519/radio_playlist_464011_378700_94519, with
		// substring(5) keeping the digits after "Radio". The shell has no tracks, and its SHUFFLE
		// mode is later checked to survive the expansion.
		m.setPlaylist.accept(new PlaylistBuilder(app).setId(m.station + "/radio_playlist_464011_378700_" + m.station.substring(5))
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SHUFFLE)
				.setRepeatMode(RepeatMode.OFF).setOwner(m.station).build());
		// The four resource ids tell the manager which arrays to read for files, titles,
		// descriptions and types.
		return intent(m, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", array(m, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"));
	}

	private static <T extends IntentService> void run(Class<T> type, Intent intent) {
		// handleIntent runs onHandleIntent on the test thread, so by the time run returns the
		// command has finished, its status is stored and its broadcasts are sent.
		Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
	}

	private PlaylistStatus status(Manager m) {
		// The manager keeps its status in a preferences file per station, under the key STATUS, as
		// a PlaylistStatus name.
		return PlaylistStatus.valueOf(app.getSharedPreferences("com.dallerio.radio70." + m.station + ".PlaylistManager",
				Context.MODE_PRIVATE).getString("STATUS", null));
	}

	/** The only broadcast sent since the last call, which must have the given action suffix. */
	private Intent broadcast(Manager m, String action) {
		// Fails unless exactly one broadcast was sent; clearing afterwards lets the next check
		// start from zero.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(m.station + " " + action, 1, sent.size());
		Intent intent = sent.get(0);
		shadowOf(app).clearBroadcastIntents();
		assertEquals("com.dallerio.radio70." + m.station + ".PlaylistManager.broadcast." + action, intent.getAction());
		return intent;
	}

	@Test
	public void expandBuildsTheStationTracksAndSavesThem() {
		for (Manager m : MANAGERS) {
			// With SAVE_AFTER_EXPANDING, one command sends two broadcasts, expanded and then
			// saved, and ends in SAVED.
			run(m.type, expandIntent(m).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			assertEquals(2, sent.size());
			assertTrue(sent.get(0).getAction().endsWith(m.station + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
			assertTrue(sent.get(1).getAction().endsWith(m.station + ".PlaylistManager.broadcast.PLAYLIST_SAVED"));
			shadowOf(app).clearBroadcastIntents();
			assertEquals(PlaylistStatus.SAVED, status(m));
			Playlist expanded = m.getPlaylist.get();
			// Every station's arrays give four tracks, with an asset first and a live stream last.
			assertEquals(4, expanded.size());
			assertTrue(expanded.getItem(0).isAsset());
			assertTrue(expanded.getItem(3).getType().isLiveStream());
			assertEquals(PlaylistMode.SHUFFLE, expanded.getPlaylistMode());
			// The saved JSON goes to the app's files directory.
			assertTrue(new File(app.getFilesDir(), m.station + "_playlist.json").length() > 0);
		}
	}

	@Test
	public void saveThenLoadReadsThePlaylistBackFromTheFile() {
		for (Manager m : MANAGERS) {
			run(m.type, expandIntent(m));
			assertEquals(PlaylistStatus.EXPANDED, status(m));
			Playlist expanded = m.getPlaylist.get();
			assertEquals(expanded.getId(), broadcast(m, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			// Changing the index and the repeat mode checks that these are written along with the
			// tracks.
			expanded.setCurrentIndex(2);
			expanded.setRepeatMode(RepeatMode.ALL_TRACKS);

			run(m.type, intent(m, "SAVE"));
			assertEquals(PlaylistStatus.SAVED, status(m));
			assertEquals(m.station + "_playlist.json", broadcast(m, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

			// Emptying the slot ensures that the loaded playlist comes from the file.
			m.setPlaylist.accept(null);
			// 86400000 ms is one day, so a file saved moments earlier is FRESH.
			run(m.type, intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
			assertEquals(PlaylistStatus.FRESH, status(m));
			broadcast(m, "PLAYLIST_LOADED");
			Playlist loaded = m.getPlaylist.get();
			assertTrue(loaded.contentEquals(expanded));
			assertEquals(2, loaded.getCurrentIndex());
			assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
			assertEquals(expanded.getId(), loaded.getId());
		}
	}

	@Test
	public void cancelMakesTheNextLoadReportCancelled() throws Exception {
		for (Manager m : MANAGERS) {
			// As startService(CANCEL) does: onStartCommand on the main thread, while the worker may be busy.
			IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(m.type, intent(m, "CANCEL")).create();
			IntentService service = controller.get();
			service.onStartCommand(intent(m, "CANCEL"), 0, 1);
			Method onHandleIntent = m.type.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			// onHandleIntent is protected, so reflection is needed; the LOAD then runs on this
			// thread right after the cancel.
			onHandleIntent.invoke(service, intent(m, "LOAD"));
			controller.destroy();
			assertEquals(m.station, PlaylistStatus.CANCELLED_LOADING, status(m));
			// The cancelled load is reported as an ERROR broadcast with status CANCELLED_LOADING.
			assertEquals("CANCELLED_LOADING", broadcast(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void cancelMakesTheNextExpandReportCancelledOnce() throws Exception {
		for (Manager m : MANAGERS) {
			IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(m.type, intent(m, "CANCEL")).create();
			IntentService service = controller.get();
			service.onStartCommand(intent(m, "CANCEL"), 0, 1);
			Method onHandleIntent = m.type.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			// Same order for EXPAND with a full expand intent; broadcast() also requires the ERROR
			// to be the only broadcast, so the cancel is reported only once.
			onHandleIntent.invoke(service, expandIntent(m));
			controller.destroy();
			assertEquals(m.station, PlaylistStatus.CANCELLED_EXPANDING, status(m));
			assertEquals("CANCELLED_EXPANDING", broadcast(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void missingStaleAndBrokenFilesAreNotLoaded() throws Exception {
		// MANAGERS[2] is the Radio94517 manager, and the file names below follow from its station.
		Manager m = MANAGERS[2];
		// This test has saved no file for the station yet, so LOAD reports NOT_FOUND.
		run(m.type, intent(m, "LOAD"));
		assertEquals("NOT_FOUND", broadcast(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		run(m.type, expandIntent(m).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		shadowOf(app).clearBroadcastIntents();
		// Sleeping 20 ms makes the file older than the 10 ms maximum age passed next, so LOAD
		// reports STALE.
		Thread.sleep(20);
		run(m.type, intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", broadcast(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		try (FileOutputStream out = app.openFileOutput(m.station + "_playlist.json", Context.MODE_PRIVATE)) {
			// JSON text cut off after its first key, which the manager must fail to parse.
			out.write("{\"timestamp\":".getBytes("UTF-8"));
		}
		m.setPlaylist.accept(null);
		run(m.type, intent(m, "LOAD"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status(m));
		assertEquals("ERROR_LOADING", broadcast(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A failed load leaves the emptied slot null.
		assertNull(m.getPlaylist.get());
	}

	@Test
	public void expandWithoutAPlaylistIsAnError() {
		// MANAGERS[10] is the Radio94525 manager; with its slot emptied and no resource ids given,
		// EXPAND is expected to report ERROR_EXPANDING.
		Manager m = MANAGERS[10];
		m.setPlaylist.accept(null);
		run(m.type, intent(m, "EXPAND"));
		assertEquals("ERROR_EXPANDING", broadcast(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
		// After the failure, the manager no longer reports that it is loading or expanding.
		assertFalse(Radio94525_PlaylistManager.isLoadingOrExpanding(app));
	}
}
