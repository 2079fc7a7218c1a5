package com.dallerio.radio70;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a Playlist, one at a time, with a RadioPlayer. Station screens bind it
 * (action START), hand it their playlist and drive it with the intents named by the action
 * getters; it reports back with the com.dallerio.radio70.broadcast.* broadcasts. A file in the
 * assets is played from assets/<playlist folder>/<uri>, any other item from the audio cache when
 * AudioCacheService holds it, else streamed from its URL. SoundboardService extends it.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/* Intent actions */

	/** Only used to bind. */
	public static final String ACTION_START = "com.dallerio.radio70.audio.action.START";
	private static final String ACTION_PLAY = "com.dallerio.radio70.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.dallerio.radio70.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.dallerio.radio70.audio.action.STOP";
	private static final String ACTION_NEXT = "com.dallerio.radio70.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.dallerio.radio70.audio.action.PREVIOUS";
	private static final String ACTION_REWIND = "com.dallerio.radio70.audio.action.REWIND";

	/* Intent extras */

	public static final String EXTRA_PLAYER_TYPE = "com.dallerio.radio70.extra.PLAYER_TYPE";
	public static final String EXTRA_TRACK_INDEX = "com.dallerio.radio70.extra.TRACK_INDEX";
	public static final String EXTRA_STATE = "com.dallerio.radio70.extra.STATE";
	public static final String EXTRA_SEEK_POSITION = "com.dallerio.radio70.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.dallerio.radio70.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.dallerio.radio70.extra.ERROR_MESSAGE";

	/* Broadcasts */

	public static final String BROADCAST_STATE_CHANGED = "com.dallerio.radio70.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.dallerio.radio70.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.dallerio.radio70.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.dallerio.radio70.broadcast.ERROR";

	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL_ID = "com.dallerio.radio70.playback";

	/** Volume while another app may play over us (ducking). */
	private static final float DUCK_VOLUME = 0.1f;

	PlayerState playerState = PlayerState.Stopped;
	AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
	AudioFocusHelper focusHelper;
	RadioPlayer player;

	private Playlist playlist;
	/** The item being played, or null (stopped, or playing a URL). */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/** True while the source is a URL rather than an asset or a cached file. */
	private boolean streaming;
	private boolean resumeSavedPosition;
	/** PLAYER_TYPE of the last play request, sent with every state change. */
	private int playerType;
	/** True while paused because another app took the audio focus for a while. */
	private boolean pausedForFocusLoss;
	/** Position to move to once the source is prepared, 0 for none. */
	private int pendingPosition;
	private String notificationText = "";
	private boolean foreground;

	/** Bound in onCreate; null until connected. */
	private AudioCacheService audioCacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof ServiceBinder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getTarget();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(getApplicationContext(), this);
		playerType = getPrimaryMode();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				handlePlayIntent(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(true);
			} else if (ACTION_NEXT.equals(action)) {
				skip();
			} else if (ACTION_PREVIOUS.equals(action)) {
				previous();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_REWIND.equals(action)) {
				rewind();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (focusHelper != null) {
			focusHelper.abandonFocus();
		}
		stopForeground(true);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/* Playlist and state, for the screens */

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Adopts the playlist just set: it takes the service's player state, which the screens show.
	 */
	public void refreshPlaylist() {
		if (playlist != null) {
			playlist.setPlayerState(playerState);
		}
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Whether positions are kept in the audio cache (on pause, stop, end and rewind) and a track
	 * started from a playlist goes on from the position kept for it (see
	 * onSourceChangedWithPosition), rather than from the start. Off until set.
	 */
	public void setResumeSavedPosition(boolean resumeSavedPosition) {
		this.resumeSavedPosition = resumeSavedPosition;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * @return the position in the current track in ms, or -1 when nothing is playing or paused
	 */
	public int getPosition() {
		if (player != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * True when the service has nothing to play or playing (stopped). A screen launched afresh
	 * then starts its first track.
	 */
	public boolean isIdle() {
		return playerState == PlayerState.Stopped;
	}

	/**
	 * True while a track is preparing, playing or paused. A screen launched afresh starts its
	 * first track when this holds for another playlist.
	 */
	public boolean isActive() {
		return playerState != PlayerState.Stopped;
	}

	/* Actions; subclasses have their own */

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	/** PLAYER_TYPE of a play request that has none. */
	int getPrimaryMode() {
		return 1;
	}

	/** PLAYER_TYPE while a URL given by handleUrlIntent plays. */
	int getSecondaryMode() {
		return 2;
	}

	/* Handlers of the actions */

	/**
	 * Plays the playlist track TRACK_INDEX. The track already playing goes on, a paused one
	 * resumes. Without TRACK_INDEX a paused track resumes, else the playlist's current track
	 * starts.
	 */
	void handlePlayIntent(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, getPrimaryMode());
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (index == -1) {
			if (playerState == PlayerState.Paused) {
				resume();
				return;
			}
			index = playlist != null ? playlist.getCurrentIndex() : -1;
		}
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (playerState != PlayerState.Stopped && AudioItem.isSame(item, currentItem)) {
			if (playerState == PlayerState.Paused) {
				resume();
			}
		} else {
			playCurrentItem();
		}
	}

	/**
	 * Plays the URL in the intent's data as a stream.
	 */
	void handleUrlIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		String url = uri.toString();
		releasePlayer();
		currentItem = null;
		nowPlayingText = url;
		streaming = true;
		playerType = getSecondaryMode();
		try {
			player = new RadioPlayer(this);
			player.setDataSource(url, false);
		} catch (IOException e) {
			fail();
			return;
		}
		startPreparing(url, 0);
	}

	/**
	 * Pauses a playing track. byUser: the user asked, so the audio focus is given up; otherwise
	 * another app has the focus for a while and playing resumes when it comes back.
	 */
	void pause(boolean byUser) {
		if (playerState == PlayerState.Playing && player != null) {
			player.pause();
			pausedForFocusLoss = !byUser;
			setPlayerState(PlayerState.Paused);
			onPlaybackPaused();
			if (byUser && focusHelper != null && focusHelper.abandonFocus()) {
				audioFocus = AudioFocus.NoFocusNoDuck;
			}
			stopForeground(true);
			foreground = false;
		}
	}

	void playIfPaused(Intent intent) {
		if (playerState == PlayerState.Paused) {
			handlePlayIntent(intent);
		}
	}

	/**
	 * Next track of the playlist, by its play order and repeat rule.
	 */
	void skip() {
		if (playlist != null && playlist.moveToNext(AdvanceReason.MANUAL)) {
			playCurrentItem();
		}
	}

	/**
	 * Previous track of the playlist (in SHUFFLE order the one played before).
	 */
	void previous() {
		if (playlist != null && playlist.size() > 0) {
			playlist.moveToPrevious();
			playCurrentItem();
		}
	}

	void stop() {
		if (playerState != PlayerState.Stopped) {
			onPlaybackStopped();
		}
		releasePlayer();
		currentItem = null;
		streaming = false;
		pausedForFocusLoss = false;
		setPlayerState(PlayerState.Stopped);
		if (focusHelper != null && focusHelper.abandonFocus()) {
			audioFocus = AudioFocus.NoFocusNoDuck;
		}
		stopForeground(true);
		foreground = false;
		stopSelf();
	}

	/**
	 * Back to the start of the current track.
	 */
	void rewind() {
		if (player != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused)
				&& player.supports(PlayerCapability.SEEK_TO)) {
			player.seekTo(0);
			broadcastPosition(0);
			onPlaybackReset();
		}
	}

	/* Player */

	private void resume() {
		onFocusGained();
		player.start();
		pausedForFocusLoss = false;
		setPlayerState(PlayerState.Playing);
		showNotification();
	}

	/**
	 * Prepares the playlist's current item: from the assets, else from the audio cache, else from
	 * its URL.
	 */
	private void playCurrentItem() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		releasePlayer();
		currentItem = item;
		String uri = item.getUri();
		nowPlayingText = item.toString();
		try {
			player = new RadioPlayer(this);
			if (item.isAsset()) {
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.getId() + "/" + uri);
				player.setDataSource(descriptor);
				descriptor.close();
				streaming = false;
			} else {
				String cachedPath = getCachedFilePath(uri);
				streaming = cachedPath == null;
				player.setDataSource(streaming ? uri : cachedPath, !item.getType().isLiveStream());
			}
		} catch (IOException e) {
			fail();
			return;
		}
		startPreparing(uri, resumeSavedPosition ? getSavedPosition(uri) : 0);
	}

	private void startPreparing(String source, int savedPosition) {
		onFocusGained();
		if (savedPosition > 0) {
			onSourceChangedWithPosition(source, savedPosition);
		} else {
			onSourceChanged(source);
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setPlayerState(PlayerState.Preparing);
		player.prepareAsync();
	}

	/**
	 * The cached copy of the file at uri, or null if the audio cache does not hold it.
	 */
	private String getCachedFilePath(String uri) {
		if (audioCacheService != null && audioCacheService.isCached(uri)) {
			return audioCacheService.getFilePath(uri);
		}
		return null;
	}

	/**
	 * The position saved for uri in the audio cache, 0 if none.
	 */
	private int getSavedPosition(String uri) {
		return audioCacheService != null ? audioCacheService.getItem(uri).progress : 0;
	}

	/**
	 * Keeps the position in the current track in the audio cache, for setResumeSavedPosition.
	 */
	private void savePosition(int position) {
		if (resumeSavedPosition && position >= 0 && audioCacheService != null && currentItem != null && player != null
				&& player.supports(PlayerCapability.SEEK_TO)) {
			audioCacheService.setProgress(currentItem.getUri(), position);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		pendingPosition = 0;
	}

	/**
	 * The source could not be played: stop, then report it (after the Stopped state, which clears
	 * the screens' title).
	 */
	private void fail() {
		String message = getString(R.string.audio_error_playing, nowPlayingText);
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlayerState(PlayerState.Playing);
		if (pendingPosition > 0 && player.supports(PlayerCapability.SEEK_TO)) {
			player.seekTo(pendingPosition);
			broadcastPosition(pendingPosition);
		}
		pendingPosition = 0;
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	/**
	 * The track ended: the playlist's next one by its repeat rule, else stop.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
		if (currentItem != null && playlist != null && playlist.moveToNext(AdvanceReason.COMPLETED)) {
			playCurrentItem();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/* Audio focus */

	/**
	 * Asks for the audio focus unless it is held already.
	 */
	void onFocusGained() {
		if (audioFocus != AudioFocus.Focused) {
			if (focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				audioFocus = AudioFocus.Focused;
			}
		}
	}

	/**
	 * From focusHelper: full volume when the focus is back (resuming a pause it caused), quiet
	 * while another app may play over us, paused while it may not.
	 */
	void onFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			audioFocus = AudioFocus.Focused;
			if (player != null) {
				player.setVolume(1.0f);
			}
			if (playerState == PlayerState.Paused && pausedForFocusLoss) {
				resume();
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			audioFocus = AudioFocus.NoFocusCanDuck;
			if (player != null) {
				player.setVolume(DUCK_VOLUME);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			audioFocus = AudioFocus.NoFocusNoDuck;
			pause(false);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			audioFocus = AudioFocus.NoFocusNoDuck;
			pause(true);
		}
	}

	/* Notification */

	/**
	 * Sets the text of the ongoing notification, and shows it if it is up.
	 */
	void updateNotification(String text) {
		notificationText = text;
		if (foreground) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.notify(NOTIFICATION_ID, buildNotification());
		}
	}

	/**
	 * Puts up the ongoing notification and keeps the service in the foreground while it plays.
	 */
	void showNotification() {
		startForeground(NOTIFICATION_ID, buildNotification());
		foreground = true;
	}

	private Notification buildNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setTicker(notificationText)
				.setOngoing(true)
				.build();
	}

	/* Hooks; SoundboardService has none of this work */

	/**
	 * A new source is about to be prepared, to be played from position (ms).
	 */
	protected void onSourceChangedWithPosition(String source, long position) {
		pendingPosition = (int) position;
	}

	/**
	 * A new source is about to be prepared, to be played from its start.
	 */
	protected void onSourceChanged(String source) {
	}

	/** The current track went back to its start. */
	protected void onPlaybackReset() {
		savePosition(0);
	}

	/** Playing is about to stop; the player still holds its position. */
	protected void onPlaybackStopped() {
		savePosition(getPosition());
	}

	/** The current track was paused. */
	protected void onPlaybackPaused() {
		savePosition(getPosition());
	}

	/** The current track ended. */
	protected void onPlaybackCompleted() {
		savePosition(0);
	}
}
