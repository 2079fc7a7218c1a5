/*
 * Drives SoundboardService by calling onStartCommand directly with action strings, and checks its
 * player state, current item, position and broadcasts. setUp registers both track URLs with the
 * shadow media player, records every state broadcast and gives the service a two-track playlist.
 * send sets the action, checks the return value and runs the main looper so posted work finishes
 * before asserting, while later moves the clock forward for playback.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
 * SoundboardService's actions, as its onStartCommand dispatches them.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

	/**
	 * Prefix of the action names; tests append URL, PLAY, PAUSE_IF_PLAYING and so on.
	 */
	static final String ACTION = "com.dallerio.radio70.soundboard.action.";
	static final String[] URLS = { "http://localhost:8070/tracks/track1.mp3", "http://localhost:8070/tracks/track2.mp3" };

	Application app;
	SoundboardService service;
	final List<Intent> states = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		for (String url : URLS) {
			// Each URL is known to the shadow player as 5000 ms long and prepared with no delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(5000, 0));
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent);
			}
		}, new IntentFilter(AudioService.BROADCAST_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
		service = Robolectric.buildService(SoundboardService.class).create().get();
		service.setPlaylist(new PlaylistBuilder("soundboard", "Soundboard").addTracks(URLS,
				new String[] { "Morning Show", "Evening News" }, new String[] { "", "" }, new String[] { "FILE", "FILE" }).build());
	}

	void send(String action, Intent intent) {
		intent.setAction(action);
		// Every action, unknown ones included, must return START_NOT_STICKY.
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void urlActionStreamsTheUrl() {
		// The URL comes from the intent's data, and the now-playing text is the URL itself, not a
		// title.
		send(ACTION + "URL", new Intent().setData(Uri.parse(URLS[1])));
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(URLS[1], service.getNowPlayingText());
		assertTrue(service.isStreaming());
		Intent last = states.get(states.size() - 1);
		assertEquals("Playing", last.getStringExtra(AudioService.EXTRA_STATE));
		assertEquals(2, last.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		// The foreground notification's text is the now-playing text followed by " (playing)".
		assertEquals(URLS[1] + " (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
	}

	@Test
	public void playRestartsPlayingSoundAndTheOtherActionsFollow() {
		send(ACTION + "PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
		assertEquals("Morning Show", service.getNowPlayingText());
		later(2000);
		// Play on the sound that is playing starts it again from the beginning.
		send(ACTION + "PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
		// After 2000 ms of play, a position under 100 ms shows the second PLAY restarted the
		// sound.
		assertTrue(service.getPosition() < 100);
		assertEquals(PlayerState.Playing, service.getPlayerState());

		send(ACTION + "PAUSE_IF_PLAYING", new Intent());
		assertEquals(PlayerState.Paused, service.getPlayerState());
		// Pausing again while paused leaves the state Paused.
		send(ACTION + "PAUSE_IF_PLAYING", new Intent());
		assertEquals(PlayerState.Paused, service.getPlayerState());
		send(ACTION + "PLAY_IF_PAUSED", new Intent());
		assertEquals(PlayerState.Playing, service.getPlayerState());

		// The next, rewind, pause and stop action names come from the service's getters rather
		// than the ACTION prefix.
		send(service.getNextAction(), new Intent());
		// assertSame: the current item is the playlist's own second object.
		assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
		later(1500);
		send(service.getRewindAction(), new Intent());
		// Rewind after 1500 ms of play returns the position to the start.
		assertTrue(service.getPosition() < 100);
		send(service.getPauseAction(), new Intent());
		assertEquals(PlayerState.Paused, service.getPlayerState());
		send(service.getStopAction(), new Intent());
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		// Unknown actions are ignored.
		send(ACTION + "NONE", new Intent());
		assertEquals(PlayerState.Stopped, service.getPlayerState());
	}
}
