/*
 * Runs playlist jobs one intent at a time on a background worker. LOAD reads a playlist from a
 * file and checks its age, EXPAND rebuilds the shared playlist from four string-array resources
 * named in the intent, and SAVE writes the shared playlist to a file. Results travel two ways. The
 * playlist sits in a static field that callers read through getPlaylist, and each step's status is
 * written to private shared preferences so the static helpers can query it with only a context.
 * Outcomes are announced by broadcasts whose actions use this class's own prefix, and a CANCEL
 * intent is acted on in onStartCommand by flagging the running store or builder.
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

public class Radio94519_PlaylistManager extends IntentService {
	
	/**
	 * Process-wide slot for the current playlist: LOAD and EXPAND put their results here, and
	 * EXPAND and SAVE read from it. Being static, it outlives any one service instance.
	 */
	private static Playlist playlist;
	/**
	 * Store used by the latest load or save. It is volatile because onStartCommand and onDestroy
	 * flag it on the main thread while the worker thread may be using it.
	 */
	private volatile PlaylistStore storage;
	/**
	 * Builder of the latest EXPAND, kept so that a cancel or onDestroy can stop it mid-build.
	 */
	private volatile PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and never reset. The worker checks it after
	 * loading and before expanding, so once set it affects every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
	 * broadcast send its name, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Reads the file through a fresh PlaylistStore and returns the playlist only if the stored
	 * timestamp is recent enough; otherwise it returns null. Status ends as FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. If the store reports cancelled or failed without throwing, no
	 * status is set here and the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(final String filename, final long maxage) {
		
		Playlist playlist = null;
		
		storage = new PlaylistStore();
		
		if (null != storage) {
		
			try {
			
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				if (!storage.isCancelled() && !storage.hasFailed()) {
				
					long age = now - storage.timestamp;
					
					// A maxage of zero or less turns the age check off. Otherwise, with maxage of
					// one day (86,400,000 ms) and a file saved two hours earlier, age is
					// 7,200,000, so the playlist is FRESH. A timestamp later than now gives a
					// negative age and counts as STALE.
					if (maxage <= 0 || (age >= 0 && age <= maxage)) {
					
						playlist = storage.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
					} else {
					
						// playlist is too old to be used
						
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException fnfe) {
			
				// A missing file gets its own status, separate from a read error, so listeners can
				// tell the two apart through the status extra.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
			
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the status persisted by setStatus, so any component with a context can check progress
	 * without a service instance. With nothing stored yet it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.dallerio.radio70.Radio94519.PlaylistManager", Context.MODE_PRIVATE);
		
		if (null != prefs && prefs.contains("STATUS")) {
		
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			// The stored name was written by setStatus from status.name(), so valueOf maps it back
			// to the same constant.
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}
	
	
	/**
	 * Replaces the shared playlist; a following SAVE or EXPAND works on whatever was set last.
	 */
	static void setPlaylist(Playlist pl) {
		playlist = pl;
	}
	
	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the file name. A
	 * null playlist, a null or empty filename, or an IOException ends instead in ERROR_SAVING and
	 * an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
		if (null != playlist && null != filename && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			storage = new PlaylistStore(playlist);
			
			if (null == storage) {
				
				return;
			}
			
			try {
				
				storage.save(this, filename);
				
				// SAVED is committed before the broadcast, so a receiver that calls getStatus
				// already sees it.
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast that playlist has been saved
				
				Intent broadcast = new Intent();
				
				broadcast.setAction("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_SAVED");
                
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
                
                sendBroadcast(broadcast);
				
				// Returning here skips the error path below, which runs only when the guard fails
				// or saving throws.
				return;
				
			} catch (IOException ioe) {
			
				ioe.printStackTrace();
			}
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	
	/**
	 * Keeps the status both in the field and in shared preferences. commit writes synchronously,
	 * so the value is stored before the caller's next broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
	
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.dallerio.radio70.Radio94519.PlaylistManager", Context.MODE_PRIVATE);
		
		if (null != prefs) {
		
			SharedPreferences.Editor editor = prefs.edit();
			
			if (null != editor) {
			
				editor.putString("STATUS", status.name());
				
            	editor.commit();
            }
		}
	}
	
	
	/**
	 * Sends the ERROR broadcast. Its status extra carries the current status field, so callers set
	 * the specific error status first. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String id) {
	
		Intent broadcast = new Intent();
		
		broadcast.setAction("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.ERROR");
        
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", status.name());
        
        if (null != filename) {
        
            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (null != id) {
        
            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        
        sendBroadcast(broadcast);
	}
	
	
	/**
	 * Like the two checks below, this reads the persisted status, so it reflects the last step
	 * written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
	
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
	
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	public Radio94519_PlaylistManager() {
		super("Radio94519_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
	
		super.onCreate();
	}
	
	/**
	 * On teardown, a store that is running or pending is marked cancelled unless the status is
	 * SAVING, which lets a save in progress finish. A running or pending builder is cancelled in
	 * every case.
	 */
	@Override
	public void onDestroy() {
	
        if (status != PlaylistStatus.SAVING) {
		
			if (null != storage && (storage.isRunning() || storage.isPending())) {
		
				storage.state = CancelState.CANCELLED;
			}
		}
        
        if (null != builder && (builder.isRunning() || builder.isPending())) {
        
            builder.cancel();
        }
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action
	 * string.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	
		if (null != intent) {
	
			String action = intent.getAction();
		
			if ("com.dallerio.radio70.Radio94519.PlaylistManager.action.LOAD".equals(action)) {
			
				setStatus(PlaylistStatus.LOADING);
				
				// playlist will be loaded from file
				
				String filename = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
				// Without a max-age extra, a loaded playlist may be at most one day old.
				long maxage = intent.getLongExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (null != filename && !"".equals(filename)) {
				
					Playlist playlist = loadPlaylist(filename, maxage);
					
					// Any cancellation turns the result into CANCELLED_LOADING instead of a loaded
					// or not-loaded broadcast. That covers the CANCEL flag, a cancelled store, or
					// a builder cancelled during an earlier EXPAND on this instance.
					if (!cancelled && (null == storage || !storage.isCancelled()) && (null == builder || !builder.isCancelled())) {
									
						if (null != playlist) {
											
							// broadcast that playlist has been loaded
							
							if (null != playlist) {
								
								Intent broadcast = new Intent();
								
								broadcast.setAction("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The shared playlist is replaced only after a load passes the age
								// check and no cancel was seen.
								setPlaylist(playlist);
                                
                                broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
                                
                                sendBroadcast(broadcast);
							}
						} else {
						
							// broadcast that playlist failed to load
							
							Intent broadcast = new Intent();
							
							broadcast.setAction("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The status extra tells why nothing came back, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the store stopped
                            // without throwing.
                            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", status.name());
                            
                            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcast);
						}
					} else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
				} else {
				
					// A null or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if ("com.dallerio.radio70.Radio94519.PlaylistManager.action.EXPAND".equals(action)) {
			
				setStatus(PlaylistStatus.EXPANDING);
				
				// playlist will be expanded and (optionally) saved to file
				
				Playlist basePlaylist = playlist;
				// The build reads the modes, owner, id and name of the shared playlist as captured
				// at the start of EXPAND.
				Playlist expanded = null;
				
				if (null != basePlaylist) {
				
                    String id = basePlaylist.getId();
                    
					// Four string-array resource ids, each 0 when absent; getStringArray fetches
					// every one of them in the build below.
					int resFiles = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", 0);
					int resTitles = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resDescriptions = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resTrackTypes = intent.getIntExtra("com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
					// A null filename still makes save true; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A CANCEL seen before the build ends EXPAND at once with CANCELLED_EXPANDING.
					if (cancelled) {
					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, basePlaylist.getId());
						return;
                        
                    } else if (null != basePlaylist) {
					
						// build from string arrays in the app's resources
						
						Resources res = getResources();
						
						if (null != res) {
						
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							
							builder = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName());
							
							if (null != builder) {
							
								files = res.getStringArray(resFiles);
								titles = res.getStringArray(resTitles);
								descriptions = res.getStringArray(resDescriptions);
								trackTypes = res.getStringArray(resTrackTypes);
								
								// The new playlist keeps the base playlist's id, name, load,
								// playlist and repeat modes and owner, and takes its tracks from
								// the four arrays.
								expanded = builder
										.setLoadMode(basePlaylist.getLoadMode())
										.setPlaylistMode(basePlaylist.getPlaylistMode())
										.setRepeatMode(basePlaylist.getRepeatMode())
										.setOwner(basePlaylist.getOwner())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a builder cancelled mid-build
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if (null != builder && builder.isCancelled()) {
					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, id);
						
					} else if (null != expanded) {
					
						setStatus(PlaylistStatus.EXPANDED);
						
						// broadcast that playlist has been expanded
						
						if (null != expanded) {
							
							Intent broadcast = new Intent();
							
							broadcast.setAction("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            setPlaylist(expanded);
                            
                            broadcast.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            
                            sendBroadcast(broadcast);
						}
						
						// Saving runs on the same worker after the EXPANDED broadcast, moving
						// status on to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
						
							// save to file
							
							savePlaylist(expanded, filename);
						}
					} else {
					
						// error expanding
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, id);
					}
				} else {
				
					// With no shared playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				
			} else if ("com.dallerio.radio70.Radio94519.PlaylistManager.action.SAVE".equals(action)) {
			
				// Saves whatever playlist is currently shared; savePlaylist sets SAVING again and
				// handles a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				
				// playlist will be saved to file
				
				savePlaylist(playlist, intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dallerio.radio70.Radio94519.PlaylistManager.action.CANCEL".equals(action)) {
			
				// cancelling is handled in onStartCommand - nothing to do here
				
			}
		}
	}
	
	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued, so a
	 * CANCEL takes effect while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (null != intent && "com.dallerio.radio70.Radio94519.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		
			cancelled = true;
			
			if (null != storage) {
			
				storage.state = CancelState.CANCELLED;
			}
			
			if (null != builder) {
			
				builder.cancel();
			}
			
			// The CANCEL intent is still handed to super below; when the worker reaches it,
			// onHandleIntent does nothing.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
