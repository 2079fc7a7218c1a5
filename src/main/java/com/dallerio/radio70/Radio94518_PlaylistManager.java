/*
 * Loads, expands and saves a playlist on an IntentService worker thread. The actions use the
 * Radio94518 prefix, and the status goes to its own preferences file. A LOAD keeps the file's
 * playlist only when it is fresh enough, an EXPAND builds a copy of the current playlist with
 * tracks taken from four string arrays, and a SAVE writes the current playlist out. Successes
 * update the static currentPlaylist before broadcasting, and failures send an ERROR broadcast
 * carrying the status. CANCEL is intercepted in onStartCommand so it can stop a load or build that
 * is already running.
 */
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
 * This IntentService runs in the background and loads, expands and saves the current Playlist Object,
 * reporting the results through broadcasts and a status kept in the shared preferences.
 * 
 * @see IntentService
 * @see Playlist
 */
public class Radio94518_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances through static access, so it stays valid after the service stops for
	 * as long as the process lives. It changes only on a successful LOAD or EXPAND, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Read on the main thread in onDestroy and written on the worker thread, hence volatile. Its
	 * name becomes the STATUS extra of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds whichever PlaylistStore the worker thread last created, so a CANCEL on the main thread
	 * can mark it cancelled mid-operation.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistBuilder expander;
	
	/**
	 * Never reset by the shown code, so after one CANCEL this instance treats every later load or
	 * expand as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio94518_PlaylistManager() {
		// The string passed to IntentService becomes the worker thread's name.
		super("Radio94518_PlaylistManager");
	}
	
	/**
	 * Returns the Current Playlist, or null if none.
	 * 
	 * @see #loadPlaylist(String, long)
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null whenever the store was cancelled, failed, or held data older than maxAgeMillis.
	 * The status field and preferences then tell which case it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		store = new PlaylistStore();

		if (store != null) {
			try {
				// Taking the time before the read means that a slow read cannot push a fresh file
				// over the age limit.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				
				if (!store.isCancelled() && !store.hasFailed()) {
					// The store's timestamp is the file's saved time. With a limit of 3,600,000 ms
					// (one hour) and a file saved 90 minutes ago, age is 5,400,000, so it is STALE
					// and null is returned.
					long age = now - store.timestamp;
					// A non-positive limit accepts any age, including a negative one from a
					// timestamp ahead of the clock.
					if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
						result = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the PlaylistStatus.
	 * 
	 * @see PlaylistStatus
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		// UNKNOWN is returned when the preferences file holds no STATUS entry.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = wrapper
				.getSharedPreferences("com.dallerio.radio70.Radio94518.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String status = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());

				// The stored string must be an exact PlaylistStatus name, or valueOf throws
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Invalid input skips the store entirely and ends in the ERROR_SAVING branch below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			
			if (store == null)
				return;

			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Without this return, a successful save would also set ERROR_SAVING and broadcast
				// an error.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Covers both rejected input and a failed write; a null filename is simply left off the
		// broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.dallerio.radio70.Radio94518.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit is synchronous, so the new status is on disk before the next step runs
				// and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Uses the status field as it stands, so the failure status must be set before this call.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * All three queries depend on setStatus having committed, and they see only the persisted
	 * value.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;				
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on destroy; a store that is loading is marked
		// cancelled if it is running or pending.
		if ((status != PlaylistStatus.SAVING)) {
			if ((store != null) && ( store.isRunning() || store.isPending()))
				store.state = CancelState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Only the four exact action strings below are handled; others fall through silently.
			if ("com.dallerio.radio70.Radio94518.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
				// The default is one day.
				long maxAgeMillis = intent.getLongExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename))) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after loadPlaylist returns, because CANCEL may have been handled on
					// the main thread while the load ran. A cancelled outcome wins over any
					// playlist that was read.
					if (cancelled || ((store != null ) && ( store.isCancelled())) || ((expander != null ) && ( expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING if the store failed.
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						else if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so that receivers see the new playlist at once.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// An empty or missing filename fails without creating a store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dallerio.radio70.Radio94518.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;

				// Expansion always starts from the playlist in memory; with none, the request ends
				// in ERROR_EXPANDING.
				final Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					// Saved up front so that cancel and error broadcasts can name the original
					// playlist.
					final String oldPlaylistId = currentPlaylist.getId();
					final int filesResId = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// True only when the boolean extra is set and the filename is not empty. A
					// null filename still passes, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME")) && 
							intent.getBooleanExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final String filename = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
					
					// A CANCEL received earlier stops here, before any resource arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand can cancel the build. Reusing
							// the current id and name keeps the expanded playlist's identity.
							expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);

								// Keeps the current id, name, load mode, playlist mode, repeat mode and owner, then
								// appends the items from the four resource arrays.
								result = expander
										.setLoadMode(currentPlaylist.getLoadMode())
										.setPlaylistMode(currentPlaylist.getPlaylistMode())
										.setRepeatMode(currentPlaylist.getRepeatMode())
										.setOwner(currentPlaylist.getOwner())
										.addTracks(fileNames, titles, descriptions, types)
										.build();
							}
						}
					}
					
					// A builder cancelled during the build takes priority over any result it
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
	
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast and
							// before the optional save, so the save writes it.
							setCurrentPlaylist(result);
							broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", result.getId());
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else {
						// Reached if getResources returned null or build produced nothing.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dallerio.radio70.Radio94518.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again after checking its inputs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME"));
			}
			
			else if ("com.dallerio.radio70.Radio94518.PlaylistManager.action.CANCEL".equals(action)) {
				// Ignoring here. handled in onStartCommand() below.
			}
		}
	}

	/**
	 * This method is overridden here in order to handle "cancellation" asap, particularly when this service is running,
	 * and the cancel action intent is received from startService(intent), but the intent is not delivered to the
	 * onHandleIntent method till the process is finished executing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dallerio.radio70.Radio94518.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Runs on the main thread ahead of the queue, so the worker's running load or
				// build sees the cancellation at once.
				cancelled = true;
				
				if (store != null)
					store.state = CancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// stopSelf leads to onDestroy, which cancels anything still running or pending.
				stopSelf();
			}
		}
		// The intent is still queued by the superclass; onHandleIntent later ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
