package com.dallerio.radio70;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles each intent one at a time on a single worker thread. Status is also written to a
 * preferences file, so the static helpers can read it without a running instance. Only CANCEL is
 * acted on from onStartCommand.
 */
public class Radio94523_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance and is what the static accessors return within
	 * the same process.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStore store;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// load a playlist from storage; return a playlist only if its timestamp 
	// is within provided maxAgeMillis parameter value 
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null) {
			// FileNotFoundException must be caught before IOException because it is a subclass,
			// and the reverse order would not compile.
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long nowMillis = System.currentTimeMillis();
				store.load(this, filename);
				// If the store reports failure or cancellation without throwing, null is returned
				// and the status is left as the caller set it.
				if (!store.isCancelled() && !store.hasFailed()) {
					// loaded OK and not cancelled
					// now check if it's stale or fresh
					long ageMillis = nowMillis - store.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A saved timestamp
					// in the future gives a negative age, which counts as stale. With the 86400000
					// default, a file 90000000 ms old is stale and one 3600000 ms old is fresh.
					if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
						// file found, but too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}
    
	/**
	 * Returns UNKNOWN when nothing was stored. The stored value is a constant name, so renaming a
	 * constant makes valueOf throw for values written before the rename.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.dallerio.radio70.Radio94523.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// check inputs
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// create a new store and save current playlist
			store = new PlaylistStore(playlist);
			if (store == null)
				return;
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast playlist saved intent
				Intent intent = new Intent();
				intent.setAction("com.dallerio.radio70.Radio94523.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (IOException ioe) { ioe.printStackTrace(); }
		} 
		// couldn't save
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// update both the instance-level status property and also persist in
		// preferences, for visibility when the service is not running
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.dallerio.radio70.Radio94523.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.Radio94523.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// always include playlist status
		intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
	}
	
	/**
	 * While expanding, isExpanding, isLoadingOrExpanding and isSavingOrExpanding all return true.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// expanding also counts as loading
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// expanding also counts as saving
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public Radio94523_PlaylistManager() {
		super("Radio94523_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load and the expander are stopped.
		if (status != PlaylistStatus.SAVING) {
			if ((store != null) && (store.isPending() || store.isRunning()))
				store.state = CancelState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// check inputs
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.dallerio.radio70.Radio94523.PlaylistManager.action.LOAD".equals(action)) {
			// set loading status in preferences
			setStatus(PlaylistStatus.LOADING);
			// playlist filename and max age for stale vs fresh
			String filename = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
			// The default maximum age is one day.
			long maxAgeMillis = intent.getLongExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, so a cancel that arrives during the load
				// overrides any loaded result.
				if (cancelled || (store != null && store.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist == null) {
						// couldn't load playlist, either because not found or stale
						// post playlist-not-loaded intent
						Intent loadIntent = new Intent();
						loadIntent.setAction("com.dallerio.radio70.Radio94523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the store
						// failed without throwing.
						loadIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", status.name());
						loadIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadIntent);
					} else {
						if (playlist != null) {
							// post playlist-loaded intent
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.dallerio.radio70.Radio94523.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							loadIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadIntent);
						}
					}
				}
			}
		} else if ("com.dallerio.radio70.Radio94523.PlaylistManager.action.EXPAND".equals(action)) {
			// set expanding status in preferences
			setStatus(PlaylistStatus.EXPANDING);
			// get playlist to expand
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String basePlaylistID = basePlaylist.getId();
			// get input resource IDs
			int filesResID = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			// filename for the saved playlist; empty if not going to save
			String filename = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
			// save after expanding?
			boolean saveAfterExpanding = false;
			// check inputs
			if (!"".equals(filename)) 
				saveAfterExpanding = intent.getBooleanExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
						false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.getId());
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// expand playlist from input playlist using resource annotations
					expander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName());
					if (expander != null) {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
						playlist = expander.setLoadMode(basePlaylist.getLoadMode()).setPlaylistMode(basePlaylist.getPlaylistMode()).
								setRepeatMode(basePlaylist.getRepeatMode()).setOwner(basePlaylist.getOwner()).
								addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build, so a cancel during expansion discards the result.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistID);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					// post playlist-expanded intent
					Intent expandIntent = new Intent();
					expandIntent.setAction("com.dallerio.radio70.Radio94523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, as with a load.
					currentPlaylist = playlist;
					expandIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
					sendBroadcast(expandIntent);
				}
				// A null filename passes the empty check above, so the flag is honoured and
				// savePlaylist then reports ERROR_SAVING.
				if (saveAfterExpanding) 
					// save only after the playlist-expanded broadcast
					savePlaylist(playlist, filename);
			} else {
				// error expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistID);
			}
		} else if ("com.dallerio.radio70.Radio94523.PlaylistManager.action.SAVE".equals(action)) {
			// set saving status in preferences
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or a missing filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME"));
		} else if ("com.dallerio.radio70.Radio94523.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// This runs on the main thread, unlike onHandleIntent, so a cancel reaches the running job
		// instead of waiting in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dallerio.radio70.Radio94523.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag belongs to this instance, and a service started later begins
				// uncancelled.
				cancelled = true;
				if (store != null)
					store.state = CancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startID);
	}

}
