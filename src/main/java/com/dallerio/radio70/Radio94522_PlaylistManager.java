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
 * This service is responsible for loading/expanding/saving the currently active
 * playlist.
 */
public class Radio94522_PlaylistManager extends IntentService
{
	// Private class variables
	private volatile PlaylistStatus status   = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. It is never cleared, so after a cancel every later load or expand in this
	 * instance reports a cancelled status.
	 */
	private volatile boolean        cancelled;

	/**
	 * Replaced by each load, save and expand. It is kept in a field so onStartCommand and
	 * onDestroy, on the main thread, can cancel the operation in progress.
	 */
	private volatile PlaylistStore   store;
	private volatile PlaylistBuilder expander;

	/**
	 * Static so the playlist outlives this service instance; a LOAD leaves it here for a later
	 * EXPAND or SAVE request.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Constructor.  
	 */
	public Radio94522_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio94522_PlaylistManager");
	}

	/**
	 * @return	the playlist currently loaded, expanded or set
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override 
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Reads the last status saved in the private shared preferences.
	 * 
	 * @param context the context whose shared preferences are read
	 * @return the saved status, or {@link PlaylistStatus#UNKNOWN} if none was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Initialize local variables
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Same preference file and key that setStatus writes. Other
		// components can check progress this way without a handle on the service.
		SharedPreferences settings = context
			.getSharedPreferences("com.dallerio.radio70.Radio94522.PlaylistManager", Context.MODE_PRIVATE);
		
		// valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
		// constant, so renaming a constant breaks statuses already saved.
		if(settings != null)
			if(settings.contains("STATUS"))
				result = PlaylistStatus
					.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	/* (non-Javadoc) 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Process the request only if a valid intent was received
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// Calling equals on the constant also copes with an intent that has no action, which
			// then matches no branch.
			if	(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String 	filename = intent.getStringExtra(EXTRA_FILENAME);
		        // The default is one day.
		        final long    	maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		        			MAX_PLAYLIST_AGE_MILLISECS);
		        
		        if((filename != null) && ("".equals(filename) == false))
		        {
		        	Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
		        
		        	// Cancellation is checked before the result, so a playlist loaded before the
		        	// cancel arrived is dropped and currentPlaylist keeps its previous value.
		        	if((cancelled == true)
		        	|| ((store != null) && (store.isCancelled() == true))
		        	|| ((expander != null) && (expander.isCancelled() == true)))
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename,  null);
		        	}
		        	else if(loadedPlaylist != null)
		        	{
		        		if(loadedPlaylist != null)
		        		{
		        			final Intent broadcast = new Intent();
		        			broadcast.setAction(ACTION_PLAYLIST_LOADED);
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Set before the broadcast so receivers calling getCurrentPlaylist see
		        			// the new playlist.
		        			currentPlaylist = loadedPlaylist;
		        			broadcast.putExtra(EXTRA_FILENAME, filename);
		        			
		        			// Announce the loaded playlist
		        			sendBroadcast(broadcast);
		        		}
		        	}
		        	else
		        	{
		        		final Intent broadcast = new Intent();
		        		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
		        		// or still LOADING when the store reports failure without throwing.
		        		broadcast.putExtra(EXTRA_STATUS, status.name());
		        		broadcast.putExtra(EXTRA_FILENAME, filename);
		        		sendBroadcast(broadcast);
		        	}
		        }
		        else
		        {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename,  null);
		        }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not swap the playlist mid-expansion.
				Playlist playlistToExpand = currentPlaylist;
				
				if(playlistToExpand != null)
				{
					final String playlistId = playlistToExpand.getId();
					
					// The four resource ids default to 0, which names no resource, so callers must
					// supply all of them for getStringArray to succeed.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        final String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // An empty filename disables the save after expanding, even when the flag is
			        // set.
			        final boolean saveAfterExpanding = (("".equals(filename) == false)
			        			 && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true));
			        
			        Playlist expandedPlaylist = null;

			        if(cancelled)
			        {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null,  playlistToExpand.getId());
			        	return;
			        }
			        else if(playlistToExpand != null)
			        {
				        Resources res = getResources();
				        
				        if(res != null)
				        {
	        				// A new builder is created for each request and stored in the field,
	        				// so a cancel can reach it while build runs.
	        				expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getName());

			        		if(expander != null)
			        		{
			        			String[] files        = res.getStringArray(filesId);
				    			String[] titles       = res.getStringArray(titlesId);
				    			String[] descriptions = res.getStringArray(descriptionsId);
				    			String[] trackTypes   = res.getStringArray(trackTypesId);
				    			
				    			expandedPlaylist = expander
				    				.setLoadMode(playlistToExpand.getLoadMode())
				    				.setPlaylistMode(playlistToExpand.getPlaylistMode())
				    				.setRepeatMode(playlistToExpand.getRepeatMode())
				    				.setOwner(playlistToExpand.getOwner())
				    				.addTracks(files, titles, descriptions, trackTypes)
				    				.build();
			        		}
				        }
			        }
			        
			        // Checked before the result so a build interrupted by a cancel is discarded
			        // rather than announced.
			        if((expander != null) && (expander.isCancelled() == true))
			        {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null,  playlistId);
			        }
			        else if(expandedPlaylist != null)
					{
				        {
		   		        	setStatus(PlaylistStatus.EXPANDED);
		   		        	
		   		        	if(expandedPlaylist != null)
			        		{
			        			final Intent broadcast = new Intent();
			        			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        			// Set before the broadcast so receivers see the expanded playlist.
			        			currentPlaylist = expandedPlaylist;
			        			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
			        			
			        			// Announce the expanded playlist
			        			sendBroadcast(broadcast);
			        		}
				            
				            // Runs after the EXPANDED broadcast, so a failed save sends ERROR
				            // after receivers were already told of success.
				            if(saveAfterExpanding)
				            	savePlaylist(expandedPlaylist, filename);
				        }
					}
			        else
			        {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null,  playlistId);
			        }
				}
				else
				{
					// Nothing was loaded or set, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null,  null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// This may be null, in which case savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(playlistToSave, filename);
			}
			// Cancellation requests are handled in onStartCommand
			else if(ACTION_CANCEL.equals(action)) {}		
		}
	}

	/**
	 * Loads the playlist saved in the given file, if it is not older than the given age.
	 * 
	 * @param filename the name of the file to load
	 * @param maxAge the maximum age in milliseconds, or zero or less for any age
	 * @return the loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
        Playlist playlist = null;
        			        
        if((store = new PlaylistStore()) != null)
        	try
        	{
        		// Taken before the load so the time spent reading does not count toward the age.
        		final long now = System.currentTimeMillis();
        		store.load(this,  filename);
        		
        		if((store.isCancelled() == false) && (store.hasFailed() == false))
        		{
        			// A maxAge of zero or less accepts any age. With the default 86,400,000 ms, a
        			// file written 3,600,000 ms ago is FRESH and one written 90,000,000 ms ago is
        			// STALE. A timestamp later than now gives a negative age, which is also STALE.
        			final long age = (now - store.timestamp);
        			
        			if((maxAge <= 0) || ((age >= 0L) && (age <= maxAge)))
        			{
        				playlist = store.getPlaylist(this);
        				
        				setStatus(PlaylistStatus.FRESH);
        			}
        			else
        				setStatus(PlaylistStatus.STALE);
        		}
        	}
        	catch (FileNotFoundException e)
        	{
        		// This catch must stay before the IOException one; FileNotFoundException is a
        		// subclass, and Java rejects the reverse order.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}

        return playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override 
	public void onDestroy()
	{
		// Cancel any active loading operations
		if(status != PlaylistStatus.SAVING)
			if((store != null) && ((store.isRunning() == true) || (store.isPending() == true)))
				store.state = CancelState.CANCELLED;
			
		// The store above is spared while SAVING so that a save in progress can finish, but a busy
		// builder is always cancelled.
		if((expander != null) && ((expander.isRunning() == true) || (expander.isPending() == true)))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * @param context
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so it answers even for a component that holds no instance.
		return		(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = readStatus(context);
		return	   (playlistStatus == PlaylistStatus.LOADING)
				|| (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param playlistToSave
	 * @param filename
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
        if((playlistToSave != null) && (filename != null) && ("".equals(filename) == false))
        {
			// ACTION_SAVE already set SAVING; the save after expanding reaches this point from
			// EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			// Replaces the store left by a load with one wrapping the playlist to write.
			if((store = new PlaylistStore(playlistToSave)) != null)
        		try
        		{
        			store.save(this,  filename);
        			
        			setStatus(PlaylistStatus.SAVED);
        			
        			Intent intent = new Intent();
        			intent.setAction(ACTION_PLAYLIST_SAVED);
        			intent.addCategory(Intent.CATEGORY_DEFAULT);
        			intent.putExtra(EXTRA_FILENAME, filename);
        			sendBroadcast(intent);
        			return;
        		}
        		catch (IOException e)
        		{
        			e.printStackTrace();
        		}
        }

		// Reached on a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status of the service and saves it in private
	 * shared preferences.
	 * 
	 * @param status the status to which the {@link #status}
	 * variable will be set
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Keep the status in memory
		this.status = status;
		
		// Update shared preference value
        SharedPreferences prefs
        	= getSharedPreferences("com.dallerio.radio70.Radio94522.PlaylistManager",
        			MODE_PRIVATE);
        
        if(prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	
        	if(editor != null)
        	{
				editor.putString("STATUS", status.name());
	    		// commit writes synchronously, so readStatus in another component sees the new
	    		// status at once. This blocks the worker thread that onHandleIntent runs on.
	    		editor.commit();
        	}
        }
	}

	/**
	 * Broadcasts an error carrying the current status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first, since the broadcast carries the current status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * @param context
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = readStatus(context);
		return		(playlistStatus == PlaylistStatus.SAVING)
				|| (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Supplies the playlist that a later EXPAND or SAVE uses.
		currentPlaylist = playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If a cancellation request was received
		if((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			// Set the cancelled flag
			cancelled = true;

			// If a running store is available
			if(store != null)
				// Cancel the operation
				store.state = CancelState.CANCELLED;
		
			// If a running expander is available
			if(expander != null)
					// Cancel the process
					expander.cancel();
			
			// Stop the service
			stopSelf();
		}
		
		// The cancel intent is still queued, so onHandleIntent also receives it and ignores it.
		// The flags set above act on the operation already running on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

// Constants
	
	// Playlist maximum age
	private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	// Actions
	static final String ACTION_LOAD   = "com.dallerio.radio70.Radio94522.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dallerio.radio70.Radio94522.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE   = "com.dallerio.radio70.Radio94522.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dallerio.radio70.Radio94522.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String ACTION_ERROR             = "com.dallerio.radio70.Radio94522.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED   = "com.dallerio.radio70.Radio94522.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED   = "com.dallerio.radio70.Radio94522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.dallerio.radio70.Radio94522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED    = "com.dallerio.radio70.Radio94522.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Intent extras names
	public static final String EXTRA_FILENAME                 = "com.dallerio.radio70.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS                   = "com.dallerio.radio70.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID              = "com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID             = "com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
