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
 * Helper service for managing playlists: loading, expanding and saving them.
 * <p>
 * It receives high level actions in the form of an {@link Intent} including
 * file name and parameters, and notifies the app via broadcasts. The status is
 * also persisted to {@link SharedPreferences} as the app may decide to return
 * to the screen at any point in time.
 * <p>
 * For connectivity with the client application, a static reference is
 * maintained only to the data model -- the {@link Playlist} class.
 */
public class Radio94525_PlaylistManager extends IntentService {

	/** Used to persist the playlist status */
	private static final String SHARED_PREFERENCES_NAME = "com.dallerio.radio70.Radio94525.PlaylistManager";

	/** Persist playlist status */
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Reads and returns the playlist status from persistent store
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when the preferences hold no status yet, e.g. before any action has run.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			// The stored string must be the name of a PlaylistStatus constant; renaming a constant
			// makes an older stored value throw IllegalArgumentException here.
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Whether the persisted status says a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/** Possible operations to carry out */
	private static final String ACTION_LOAD = "com.dallerio.radio70.Radio94525.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dallerio.radio70.Radio94525.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.dallerio.radio70.Radio94525.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.dallerio.radio70.Radio94525.PlaylistManager.action.CANCEL";

	/** Parameters */
	private static final String EXTRA_FILENAME = "com.dallerio.radio70.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dallerio.radio70.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Default maximum age for loaded playlists: 1 day */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Most recently loaded playlist. Retained for passing data between broadcasts
	 * and the main application.
	 */
	private static Playlist loadedPlaylist;

	/** Most recently received playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The currently running playlist expander, if any */
	private volatile PlaylistBuilder playlistExpander;

	/** The currently running playlist persistence helper, if any */
	private volatile PlaylistStore playlistStorage;

	/** Whether we were cancelled */
	private volatile boolean cancelled;

	/**
	 * Public access to the currently loaded playlist. Note that this can be null
	 * and we won't be making any attempt to create one if necessary.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Specify the loaded playlist. Note that this can be null.
	 */
	static void setLoadedPlaylist(Playlist newValue) {
		Radio94525_PlaylistManager.loadedPlaylist = newValue;
	}

	public Radio94525_PlaylistManager() {
		// IntentService handles queued intents one at a time on a worker thread, so load, expand
		// and save never overlap.
		super("Radio94525_PlaylistManager");
	}

	/**
	 * Loads a playlist from persistent storage
	 * 
	 * @param filename
	 *          The name of the file to load
	 * @param maxAgeMillisecs
	 *          The maximum age in milliseconds that the playlist can be
	 *          reinstated. 0 or less for no limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it from another thread while
		// load() runs.
		playlistStorage = new PlaylistStore();
		if (playlistStorage != null) {
			try {
				// Make sure the persisted file isn't too old to reflect the latest version
				long systemTime = System.currentTimeMillis();
				// The clock was read before loading, so the time the load itself takes does not
				// count towards the playlist's age.
				playlistStorage.load(this, filename);
				// A cancelled or failed load sets no status here and returns null, so the status
				// stays at whatever the caller set (LOADING).
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					// With the one-day default of 86,400,000 ms, a file stamped two days ago gives
					// 172,800,000 and is STALE; a future timestamp gives a negative age and is
					// STALE too.
					long age = systemTime - playlistStorage.timestamp;

					// If we should check max age and it's violated
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Return the loaded object (or null on any kind of failure)
		return result;
	}

	/**
	 * Records the new status and persists it for the rest of the app.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// Cache for our own purposes
		status = newStatus;

		// Cache for the rest of the app
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so a readStatus() call after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Saves a playlist to persistent storage
	 * 
	 * @param playlist
	 *          The {@link Playlist} object to save
	 * @param filename
	 *          The name of the persistent file to create
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist is reported here, e.g. a save requested before any load; the error
		// broadcast then carries no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new PlaylistStore(playlist);
			if (playlistStorage != null) {
				try {
					// Status is SAVING during this call, so onDestroy leaves the store running.
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Inform listeners
					Intent broadcast = new Intent();
					broadcast.setAction("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);

				} catch (IOException e) {
					e.printStackTrace();

					// Fall here on any error
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sends only error details to listeners
	 */
	private void broadcastError(final String filename, final String playlistId) {

		// Inform listeners
		Intent broadcast = new Intent();
		broadcast.setAction("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers must call setStatus() before
		// broadcastError().
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Whether the persisted status says a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the persisted status says a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Don't provoke corruption whilst saving a playlist
		if (status != PlaylistStatus.SAVING) {
			// Cancel any running persister
			if (playlistStorage != null
					&& (playlistStorage.isRunning() || playlistStorage.isPending())) {
				// Only loads are cancelled here; a store in the middle of saving is left to
				// finish.
				playlistStorage.state = CancelState.CANCELLED;
			}
		}

		// Stop any running playlist expander
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// The expander is cancelled whatever the status is.
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The bulk of the job is done here.
	 * 
	 * <ul>
	 * <li>When receiving {@link #ACTION_LOAD} the playlist is read from
	 * persistent storage and a loaded, not loaded or error broadcast is sent
	 * back to the waiting client.
	 * <li>When receiving {@link #ACTION_EXPAND} the loaded playlist is expanded
	 * with the tracks from the given resources and optionally saved.
	 * <li>When receiving {@link #ACTION_SAVE} the loaded playlist is saved.
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no max age is passed, the one-day default applies; pass 0 or less to accept
				// any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If we received a load cancel then ignore what we received
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// A cancel may arrive on the main thread while loading, so the flags are
						// checked only after loadPlaylist() returns.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						// If we succeeded, broadcast
						if (playlist != null) {

							if (playlist != null) {

								// Inform listeners
								Intent broadcast = new Intent();
								broadcast.setAction("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Store for retrieval by the app without serialising
								// again
								Radio94525_PlaylistManager.loadedPlaylist = playlist;

								// loadedPlaylist was assigned before sending, so a receiver
								// calling getLoadedPlaylist() sees the new playlist.
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {

							// If we didn't succeed, broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
							// the store failed or was cancelled without an exception.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// EXPANDING
				setStatus(PlaylistStatus.EXPANDING);

				// Check the current playlist if we have one
				Playlist playlist = null;
				// Expansion always starts from the loaded playlist; with none, it ends in
				// ERROR_EXPANDING with no id (see below).
				Playlist currentPlaylist = getLoadedPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.getId();

					// Read data from extras
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing extra leaves the id at 0, which getStringArray() rejects with
					// Resources.NotFoundException.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist() then reports it as
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If we received a cancel then don't expand
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					} else {

						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {

								// Expand the loaded playlist with the tracks from the resources
								playlistExpander = new PlaylistBuilder(currentPlaylist.getId(),
										currentPlaylist.getName());
								if (playlistExpander != null) {

									// Load the arrays from string resources
									final String[] filenames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									playlist = playlistExpander
											.setLoadMode(currentPlaylist.getLoadMode())
											.setPlaylistMode(currentPlaylist.getPlaylistMode())
											.setRepeatMode(currentPlaylist.getRepeatMode())
											.setOwner(currentPlaylist.getOwner())
											.addTracks(filenames, titles, descriptions,
													trackTypes).build();
								}
							}
						}
					}

					// If we received a cancel then ignore what we received
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// A cancel during build() is checked afterwards, and any built playlist is
						// dropped.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist != null ? currentPlaylist.getId()
								: null);
					} else if (playlist != null) {

						// If we succeeded, broadcast
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {

							// Inform listeners
							Intent broadcast = new Intent();
							broadcast.setAction("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Store for retrieval by the app without serialising
							// again
							Radio94525_PlaylistManager.loadedPlaylist = playlist;

							// The expanded playlist replaces loadedPlaylist before sending; this
							// broadcast carries the id, not a filename.
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}

						// Optional persistence
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when resources are unavailable or the builder returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// SAVING
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getLoadedPlaylist();
				// savePlaylist() sets SAVING again and turns a null playlist or filename into
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Specifically handles the cancellation action and stops the currently
	 * running queue. Other actions are generically handled in
	 * {@link #onHandleIntent(Intent)}.
	 * <p>
	 * It's important to prioritise this kind of request, which is why we operate
	 * in the callback thread rather than the normal queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			// Set a global flag to instruct any current component to cancel
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches work already running on the worker thread.
				cancelled = true;

				// Tell any running components to cancel
				if (playlistStorage != null) {
					playlistStorage.state = CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still queued by super.onStartCommand; onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
