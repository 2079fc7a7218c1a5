package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a station screen (Radio94523, Radio94524, Radio94525), each run through the screen's
 * own code as the launcher opens it. Rows: 0 a shipped asset, 1 and 2 station tracks, 3 the live
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Stations2325Tests<T extends ListActivity> {

	private final Class<T> type;
	Stations2325Host<T> host;

	Stations2325Tests(Class<T> type) {
		this.type = type;
	}

	@Before
	public void open() throws Exception {
		host = new Stations2325Host<>(type);
	}

	@After
	public void reset() {
		DataSource.reset();
	}

	private String title(int row) {
		return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
				type.getSimpleName() + "_track_titles", "array", host.app.getPackageName()))[row];
	}

	@Test
	public void showsItsPlaylistAndPlaysAClickedRow() throws Exception {
		assertEquals(4, host.list().getAdapter().getCount());
		// a fresh start plays the first track
		assertEquals(title(0), host.audio.getCurrentItem().getTitle());

		host.clickRow(2);
		assertTrue(host.audio.isPlaying());
		assertEquals(title(2), host.audio.getCurrentItem().getTitle());
		assertEquals(title(2), host.text(R.id.track_title));
		assertTrue(host.shown(R.id.pause));
		assertFalse(host.shown(R.id.play));
	}

	@Test
	public void controlsDriveTheServiceAndTheTimeBlinksOnlyWhilePaused() throws Exception {
		host.clickRow(1);
		host.click(R.id.pause);
		assertEquals(PlayerState.Paused, host.audio.getPlayerState());
		assertTrue(host.shown(R.id.play));
		assertTrue(visibilities().contains(View.INVISIBLE));

		host.click(R.id.play);
		assertEquals(PlayerState.Playing, host.audio.getPlayerState());
		assertEquals(title(1), host.audio.getCurrentItem().getTitle());
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE), visibilities());

		host.click(R.id.next);
		assertEquals(title(2), host.audio.getCurrentItem().getTitle());
		host.click(R.id.prev);
		assertEquals(title(1), host.audio.getCurrentItem().getTitle());
		host.click(R.id.stop);
		assertEquals(PlayerState.Stopped, host.audio.getPlayerState());
		assertEquals("", host.text(R.id.track_title));
		assertTrue(host.shown(R.id.play));
	}

	/** The time view's visibility at four ticks of the blink timer. */
	private java.util.List<Integer> visibilities() {
		java.util.List<Integer> seen = new java.util.ArrayList<>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(host.screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	@Test
	public void repeatAndShuffleBoxesCycleTheModes() throws Exception {
		String[] toasts = { "repeating_current_song", "repeating_all_songs", "repeat_is_off" };
		RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
		for (int i = 0; i < 3; i++) {
			host.click(R.id.indicator_repeat_box);
			assertEquals(modes[i], host.audio.getPlaylist().getRepeatMode());
			assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		host.click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, host.audio.getPlaylistMode());
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		host.click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SEQUENTIAL, host.audio.getPlaylistMode());
		assertEquals(host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	private String string(String name) {
		return host.app.getString(host.app.getResources().getIdentifier(name, "string", host.app.getPackageName()));
	}

	@Test
	public void contextMenuItemsStartTheirServices() throws Exception {
		host.clickRow(2);
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 16, 17, 11, 12), Stations2325Host.groups(host.contextMenu(2)));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 15, 11, 12), Stations2325Host.groups(host.contextMenu(1)));

		host.contextItem(1, 2);
		Intent ringtone = host.others.remove(0);
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		AudioItem item = ringtone.getParcelableExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_ITEM");
		assertEquals(host.audio.getPlaylist().getItemUri(1), item.getUri());
		assertEquals(host.audio.getPlaylist().getFolder(), ringtone.getStringExtra("com.dallerio.radio70.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.dallerio.radio70.SetRingtoneService.RINGTONE_TYPE", 0));

		host.contextItem(1, 12);
		Intent download = host.others.remove(0);
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(host.audio.getPlaylist().getItemUri(1), download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

		host.contextItem(2, 16);
		assertEquals(PlayerState.Paused, host.audio.getPlayerState());
		host.contextItem(1, 14);
		assertEquals(title(1), host.audio.getCurrentItem().getTitle());

		host.contextItem(0, 4);
		Intent share = shadowOf(host.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title(0)));
	}

	@Test
	public void aLiveStreamIsNoRingtoneAndNotCached() throws Exception {
		host.contextItem(3, 3);
		assertTrue(host.others.isEmpty());
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(Stations2325Host.groups(host.contextMenu(3)).contains(12));
	}

	@Test
	public void trackInfoOfAShippedTrackAndOfTheLiveStream() throws Exception {
		host.contextItem(0, 6);
		Dialog dialog = host.trackInfoDialog();
		assertEquals(title(0), Stations2325Host.text(dialog, R.id.title_text));
		assertEquals(host.audio.getPlaylist().getItem(0).getDescription(), Stations2325Host.text(dialog, R.id.description_text));
		dialog.dismiss();

		// the live stream's statistics page: without the station's server only the title is shown
		host.contextItem(3, 6);
		dialog = host.trackInfoDialog();
		assertTrue(Stations2325Host.text(dialog, R.id.title_text).startsWith(title(3)));
	}

	@Test
	public void optionsMenuRefreshesAndOpensAboutAndPreferences() throws Exception {
		com.actionbarsherlock.view.Menu menu = Stations2325Host.optionsMenu(host.screen);
		assertNotNull(menu.findItem(R.id.share).getActionProvider());
		assertNotNull(menu.findItem(R.id.refresh));

		host.option(R.id.refresh);
		assertEquals(4, host.list().getAdapter().getCount());
		assertEquals(PlaylistStatus.SAVED, readStatus());

		host.option(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.option(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(host.screen).getNextStartedActivity().getComponent().getClassName());
	}

	abstract PlaylistStatus readStatus();

	@Test
	public void comingBackLeavesAnotherStationsPlaylistToTheService() throws Exception {
		host.controller.pause().stop();
		Playlist other = new PlaylistBuilder(host.app).setId("Other/radio_playlist").setTracks(host.app,
				res("_track_files"), res("_track_titles"), res("_track_descriptions"), res("_track_types")).build();
		host.audio.setPlaylist(other);
		host.audio.refreshPlaylist();
		host.controller.restart().start().resume();
		host.run();
		assertTrue(host.audio.getPlaylist() == other);
		assertFalse(host.list().getAdapter().getItem(0) == other.getItem(0));
	}

	private int res(String array) {
		return host.app.getResources().getIdentifier(type.getSimpleName() + array, "array", host.app.getPackageName());
	}

	@Test
	public void loadsItsCacheFileAndSyncsTheRowsWithThePlayer() throws Exception {
		Intent loaded = host.ran.stream().filter(i -> i.getComponent().getClassName().equals(AudioCacheLoader.class.getName()))
				.findFirst().get();
		assertEquals(type.getSimpleName() + "_cache.dat", loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));

		host.clickRow(2);
		host.contextItem(2, 12);
		// the download ends (or fails) with a cache broadcast, upon which the screen syncs the rows
		org.robolectric.Robolectric.buildService(FileDownloader.class, host.others.remove(0)).create().startCommand(0, 1);
		String uri = host.audio.getPlaylist().getItemUri(2);
		host.await(() -> host.cache.getStatus(uri) == CacheState.STREAMING);
	}

	@Test
	public void keepsThePlaybackStateAcrossRecreation() throws Exception {
		host.clickRow(2);
		host.controller.recreate();
		host.screen = host.controller.get();
		host.run();
		assertEquals(title(2), host.audio.getCurrentItem().getTitle());
		assertTrue(host.audio.isPlaying());
		assertEquals(title(2), host.text(R.id.track_title));
		assertTrue(host.shown(R.id.pause));
		assertTrue(host.audio.getPlaylist().isCurrentIndex(2));
	}
}
