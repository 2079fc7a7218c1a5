/*
 * Plays a four-track station playlist through AudioService on Robolectric's ShadowMediaPlayer,
 * with every source registered at a length of 4000 ms, so the main looper's fake clock decides
 * when tracks end. Intents go straight to onStartCommand, the main looper runs after each one, and
 * broadcasts are read in batches through actions(). The tests check the order of state broadcasts
 * for play, pause, resume and stop, track changes under each repeat mode and under shuffle,
 * playing a cached copy, reporting a source that fails to open, rewinding, and audio focus.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as the station screens drive it: bound with the START intent, handed a
 * playlist, then started with the intents its action getters name.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Asset folder of the Radio94519 playlist; its weather_report.mp3 is registered for the track
	 * that plays from the assets.
	 */
	static final String FOLDER = "Radio94519/radio_playlist_464011_378700_94519";
	/**
	 * Remote sources in track order: playTrack(1) plays the first URL, the cache test overrides
	 * the second for track 2, and track 3 is the live stream.
	 */
	static final String[] URLS = { "http://localhost:8070/tracks/track4.mp3", "http://localhost:8070/tracks/track6.mp3",
			"http://localhost:8070/live" };
	/**
	 * Length in milliseconds given to every registered source; finishTrack runs the clock just
	 * past it.
	 */
	static final int DURATION = 4000;

	Application app;
	AudioService service;
	Playlist playlist;
	final List<Intent> broadcasts = new ArrayList<>();
	/** The broadcasts that actions() last returned. */
	final List<Intent> sent = new ArrayList<>();
	/**
	 * Shadow players in creation order, filled by the create listener; a growing count shows that
	 * a new player was made.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		for (String url : URLS) {
			// MediaInfo takes the duration and then the preparation delay, so each source prepares
			// at once and lasts DURATION.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
		}
		// The asset is registered under its offset in the package (the descriptors differ).
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/weather_report.mp3")) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new MediaInfo(DURATION, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction("com.dallerio.radio70.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The playlist is built from the same Radio94519 resource arrays that the station uses.
		playlist = new PlaylistBuilder(FOLDER, "Radio94519").setTracks(app, R.array.Radio94519_track_files,
				R.array.Radio94519_track_titles, R.array.Radio94519_track_descriptions, R.array.Radio94519_track_types).build();
		service = bind();
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	/** Binds the service with the screens' START intent and returns what the binder holds. */
	AudioService bind() {
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// Without this registration, the shadow bindService has no binder to hand to the
		// connection for this component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), created.onBind(null));
		final Object[] target = new Object[1];
		Intent bindIntent = new Intent("com.dallerio.radio70.audio.action.START", null, app, AudioService.class);
		bindIntent.putExtra("com.dallerio.radio70.extra.PLAYER_TYPE", 3);
		app.bindService(bindIntent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				target[0] = ((ServiceBinder) binder).getTarget();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback is posted to the main looper, so it runs only when the looper
		// idles; the assert then checks that the binder's target is the instance created above.
		idle();
		assertSame(created, target[0]);
		return created;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends an action as the screens do: an intent to audioService.getClass(). */
	void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative index sends no TRACK_INDEX extra, as for pause, stop, next and previous.
		if (trackIndex >= 0) {
			intent.putExtra("com.dallerio.radio70.extra.TRACK_INDEX", trackIndex);
		}
		// Called directly rather than through startService, then the looper is idled so broadcasts
		// and posted work finish before the test asserts.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	/** A row click: the playlist first, then the play intent. */
	void playTrack(int index) {
		service.setPlaylist(playlist);
		service.refreshPlaylist();
		service.setResumeSavedPosition(false);
		send(service.getPlayAction(), index);
	}

	List<String> actions() {
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// For example, a STATE_CHANGED broadcast with state Playing becomes
			// "STATE_CHANGED:Playing"; a broadcast without a state extra keeps only its suffix.
			String action = intent.getAction().substring("com.dallerio.radio70.broadcast.".length());
			String state = intent.getStringExtra(AudioService.EXTRA_STATE);
			names.add(state != null ? action + ":" + state : action);
		}
		// Moving the batch into sent and clearing broadcasts means each call returns only what
		// arrived since the previous call, while broadcastsOf can still search that batch.
		sent.clear();
		sent.addAll(broadcasts);
		broadcasts.clear();
		return names;
	}

	Intent broadcastsOf(String action) {
		for (Intent intent : sent) {
			// Returns the first intent in the last batch whose action ends with the given suffix,
			// or null if there is none.
			if (intent.getAction().endsWith("." + action)) {
				return intent;
			}
		}
		return null;
	}

	void finishTrack() {
		// 4100 ms of fake time passes the 4000 ms length, so the player completes and the service
		// acts on the end of the track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
	}

	@Test
	public void playsChosenTrackPausesResumesAndStops() {
		playTrack(1);
		// Expected order for a fresh play: the track change, the now-playing text, then Preparing
		// and Playing.
		assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), actions());
		assertEquals("Sunday Talk", broadcastsOf("NOW_PLAYING_TEXT_CHANGED").getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isStreaming());
		assertEquals(DataSource.toDataSource(URLS[0]), players.get(0).getDataSource());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
		// The foreground notification's text must say that the track is playing.
		assertTrue(shadowOf(service).getLastForegroundNotification().extras.getString("android.text").contains("playing"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		send(service.getPauseAction(), -1);
		assertEquals(List.of("STATE_CHANGED:Paused"), actions());
		// 1500 ms of fake clock played before the pause, so the position is at least that.
		assertTrue(service.getPosition() >= 1500);

		// The play button sends the current index: the paused track goes on.
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals(List.of("STATE_CHANGED:Playing"), actions());
		// Resuming reuses the existing player; no second player is created.
		assertEquals(1, players.size());

		send(service.getStopAction(), -1);
		assertEquals(List.of("STATE_CHANGED:Stopped"), actions());
		assertFalse(service.hasCurrentTrack());
		// After a stop the position is -1 and no track is current.
		assertEquals(-1, service.getPosition());
		assertTrue(service.isIdle());
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		playTrack(1);
		// With repeat and shuffle still off, next moves from 1 to 2 and previous moves back to 1.
		send(service.getNextAction(), -1);
		assertSame(playlist.getItem(2), service.getCurrentItem());
		send(service.getPreviousAction(), -1);
		assertSame(playlist.getItem(1), service.getCurrentItem());

		// Repeat one: the track that ended plays again.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// The count is taken before the track ends, because repeat one must create exactly one new
		// player for the replay.
		int created = players.size();
		finishTrack();
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(created + 1, players.size());
		assertEquals(PlayerState.Playing, service.getPlayerState());

		// Repeat all: after the last track comes the first, which is played from the assets.
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// Track 3 is the last of the four, so under repeat all its end wraps to index 0.
		playTrack(3);
		finishTrack();
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertFalse(service.isStreaming());
		assertEquals(PlayerState.Playing, service.getPlayerState());

		// Repeat off: the end of the list stops.
		service.setRepeatMode(RepeatMode.OFF);
		playTrack(3);
		// Clears playTrack's broadcasts so that only what the end of the track causes is checked.
		actions();
		finishTrack();
		assertEquals(List.of("STATE_CHANGED:Stopped"), actions());
		assertNull(service.getCurrentItem());

		// Shuffle: next is another track; previous goes back to the one played before.
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		// The service reads the mode through the playlist it was given, so setting the mode on the
		// playlist is enough.
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
		playTrack(2);
		send(service.getNextAction(), -1);
		// Only a change of track is asserted, not which track shuffle picks.
		assertNotEquals(2, playlist.getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertSame(playlist.getItem(2), service.getCurrentItem());
	}

	@Test
	public void playsCachedCopyAndReportsSourceErrors() throws IOException {
		// Registers the cache service's binder before binding a new AudioService, so any bind to
		// AudioCacheService from then on gets this instance, whose entries the test sets by hand.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		service = bind();
		String path = app.getCacheDir() + "/track6.mp3";
		// Marks URLS[1], the source of track 2, as available at a local path that is registered
		// with the shadow player, so playing track 2 is expected to open that path.
		cache.setFilePath(URLS[1], path);
		cache.setAvailable(URLS[1], true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(DURATION, 0));
		playTrack(2);
		assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
		assertFalse(service.isStreaming());

		// A source that cannot be opened: Stopped first, then the error, which the screens show.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
		// Clears earlier broadcasts; after the failing play, the last two broadcasts must be
		// Stopped and then ERROR.
		actions();
		playTrack(1);
		List<String> sent = actions();
		assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR"), sent.subList(sent.size() - 2, sent.size()));
		assertEquals("Unable to play Sunday Talk", broadcastsOf("ERROR").getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void rewindsAndFollowsAudioFocus() {
		playTrack(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		actions();
		// After 1500 ms of play, rewind returns close to the start and sends only
		// POSITION_CHANGED.
		service.rewind();
		idle();
		assertEquals(List.of("POSITION_CHANGED"), actions());
		assertTrue(service.getPosition() < 100);

		// Another app takes the focus for a while: paused, and playing again when it comes back.
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The listener is the one the service passed in its last focus request, so calling it
		// directly acts as the system's focus callbacks.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayerState.Playing, service.getPlayerState());

		// A live stream has no position to go back to.
		playTrack(3);
		actions();
		service.rewind();
		idle();
		assertEquals(List.of(), actions());
	}
}
