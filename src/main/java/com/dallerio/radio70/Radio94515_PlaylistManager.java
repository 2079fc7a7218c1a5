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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome by broadcast. The status is also persisted under STATUS in a private preferences
 * file, so callers can read it through the static methods without a service instance.
 */
public class Radio94515_PlaylistManager extends IntentService 
{

  /*
   * The current playlist, shared with the station screen.
   */
  private static Playlist currentPlaylist;
  
  /**
   * These fields are written on the worker thread and read or changed from onStartCommand and
   * onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus  status;
  private volatile PlaylistBuilder expander;
  private volatile PlaylistStore   fileStore;
  /**
   * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by this
   * instance is treated as cancelled.
   */
  private volatile boolean         cancelRequested;
  
      

  public Radio94515_PlaylistManager()
  {
    /*
     * Calls the superconstructor IntentService(String) to set a name for the worker thread.
     */
    super("Radio94515_PlaylistManager");
    
    // This sets only the in-memory field; the persisted status keeps its last value until the
    // first setStatus call.
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  
  /**
   * Getter for the current playlist instance.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }


  /**
   *  Loads a playlist from a file into memory. 
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    // Returns null unless the file loads and is fresh. STALE, NOT_FOUND and ERROR_LOADING are set
    // here; a cancelled or failed store leaves the status unchanged.
    Playlist retPlaylist = null;
    
    // Kept in the field before loading so a CANCEL arriving on the main thread can mark this store
    // cancelled mid-load.
    this.fileStore = new PlaylistStore();
    if (this.fileStore != null)
    {
      try
      {
        // The time is taken before the load, so time spent reading does not count toward the age.
        long currentMillisecs = System.currentTimeMillis();
	      this.fileStore.load(this, filename);
	      if ((!this.fileStore.isCancelled()) && 
	          (!this.fileStore.hasFailed()))
	      {
  	      // Example: a maxAgeMillisecs of 86400000 (24 h) and a timestamp 25 h old give an age of
  	      // 90000000, which is STALE. A timestamp in the future gives a negative age and is also
  	      // STALE; a maxAgeMillisecs of zero or less skips the check.
  	      long ageMillisecs = (currentMillisecs - this.fileStore.timestamp);
  	      /* 
  	       * The file is too old (only if positive and time stamp was correctly set).
  	       */
  	      if ((maxAgeMillisecs > 0) && 
  	          ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
  	      {
  	        this.setStatus(PlaylistStatus.STALE);
  	      }
  	      else
  	      {
      	    /*
       	     * Takes the playlist the PlaylistStore instance has loaded.
       	     */ 
      	    retPlaylist = this.fileStore.getPlaylist(this);
      	    this.setStatus(PlaylistStatus.FRESH);
  	      }
	      }
      }
      catch (FileNotFoundException e)
      {
      	// Caught before IOException, its superclass, so a missing file reports NOT_FOUND rather
      	// than ERROR_LOADING.
      	this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return retPlaylist;
  }


  /**
   * Returns the current status.
   */
  static PlaylistStatus getStatus(ContextWrapper ctxt)
  {
    // Reads the persisted value, so it reflects the last status written even when no instance is
    // running. A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant
    // makes valueOf throw IllegalArgumentException. The file name must match the one used in
    // setStatus.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    /*
     * Gets the status persisted in the shared preferences.
     */
    SharedPreferences settings = ctxt.getSharedPreferences("com.dallerio.radio70.Radio94515.PlaylistManager", Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS")))
    {
    	playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", 
        																								PlaylistStatus.UNKNOWN.name()));
    }

    return playlistStatus;
  }


  /**
   * Setter for the current playlist instance.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }


  /**
   * Writes a playlist to a file. 
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING with an
    // ERROR broadcast.
    if ((playlist != null) && 
        (filename != null) && (!"".equals(filename)))
    {
      this.setStatus(PlaylistStatus.SAVING);
      // Stored in the field where onStartCommand and onDestroy can reach it; onDestroy leaves it
      // alone while the status is SAVING.
      this.fileStore = new PlaylistStore(playlist);
      if (this.fileStore != null)
      {
	      try
	      {
	         this.fileStore.save(this, filename);
	         this.setStatus(PlaylistStatus.SAVED);
	         /*
	          * Broadcasts PLAYLIST_SAVED.
	          */
	         Intent broadcastIntent = new Intent();
	         broadcastIntent.setAction("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_SAVED");
	         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	         broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
	         sendBroadcast(broadcastIntent);
	         // Returning here means the error path below runs only when a check failed or the
	         // write threw.
	         return;
	      }
	      catch (IOException e)
	      {
	        e.printStackTrace();
	      }
      }
    }
    /*
     * Sets ERROR_SAVING in case something went wrong.
     */
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    /*
     * Broadcasts ERROR_SAVING.
     */
    this.broadcastError(filename, null); 
  }


  /**
   * Sets current the status.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    // The in-memory value is set first because broadcastError reads this field.
    this.status = playlistStatus;
    /*
     * Persists the status to the shared preferences.
     */
    SharedPreferences settings = this.getSharedPreferences("com.dallerio.radio70.Radio94515.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null)
    {
    	SharedPreferences.Editor preferencesEditor = settings.edit();
      if (preferencesEditor != null)
      {
      	preferencesEditor.putString("STATUS", playlistStatus.name());
      	// commit() writes synchronously, so the status is stored before the caller's next step or
      	// broadcast; it runs on the worker thread.
      	preferencesEditor.commit();
      }
    }
  }


  /**
   * Broadcasts an error message.
   */
  private void broadcastError(String filename, String playlistId)
  {
     // Sends the status currently held in the field, so setStatus must be called first. FILENAME
     // and PLAYLIST_ID extras are added only when non-null.
     Intent broadcastIntent = new Intent();
     broadcastIntent.setAction("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.ERROR");
     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", this.status.name());
     if (filename != null)
     {
     	broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
     }
     if (playlistId != null)
     {
     	broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", playlistId);
     }
     sendBroadcast(broadcastIntent);
  }
  

  /**
   * Returns true if currently expanding a playlist, false otherwise.
   */
  static boolean isExpanding(ContextWrapper ctxt)
  {
    return Radio94515_PlaylistManager.getStatus(ctxt) == PlaylistStatus.EXPANDING;
  }
  
  
  /**
   * Returns true if currently loading or expanding a playlist, false otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctxt)
  {
    PlaylistStatus playlistStatus = Radio94515_PlaylistManager.getStatus(ctxt);
    return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
  }
  
  
  /**
   * Returns true if currently saving or expanding a playlist, false otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper ctxt)
  {
    PlaylistStatus playlistStatus = Radio94515_PlaylistManager.getStatus(ctxt);
    return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
  }
  
  
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }


  @Override
  public void onDestroy()
  {
    // A load or expansion still pending or running is marked cancelled when the service is
    // destroyed; the store is left alone while the status is SAVING.
    if ((this.status != PlaylistStatus.SAVING) && 
        (this.fileStore != null) && 
        (this.fileStore.isPending() || this.fileStore.isRunning()))
    {
      this.fileStore.state = CancelState.CANCELLED;
    }
    if ((this.expander != null) && 
        (this.expander.isPending() || this.expander.isRunning()))
    {
      this.expander.cancel();
    }
    
    super.onDestroy();
  }


  /**
   * In an IntentService, onHandleIntent is run on a worker thread.
   * This method is invoked on the worker thread with a request to process. 
   *
   * @param workIntent The value passed to startService(Intent).
   */
  @Override
  protected void onHandleIntent(Intent workIntent)
  {
    /*
     *  Gets the command action from the Intent.
     */
    if (workIntent != null)
    {
      String action = workIntent.getAction();
      // LOAD needs a non-empty FILENAME extra; MAX_AGE_MILLISECS defaults to one day.
      if ("com.dallerio.radio70.Radio94515.PlaylistManager.action.LOAD".equals(action))
      {
        this.setStatus(PlaylistStatus.LOADING);
        /*
         *  Gets the local filename from the Intent parameters.
         */
        String filename = workIntent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
        /*
         *  Gets the max age intent parameter and sets a default value if not set.
         */
        long maxAgeMillisecs = workIntent.getLongExtra("com.dallerio.radio70.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        		                                           DateUtils.DAY_IN_MILLIS);
        /*
         *  Loads the playlist and sets the status.
         */
        if ((filename != null) && (!"".equals(filename)))
        {
          // A cancel during the load wins over its result: the playlist returned here is dropped
          // if the flag or the store reports cancellation.
          Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
          /*
           * Checks again for cancellation 
           */
          if ((!this.cancelRequested) && 
              ((this.fileStore == null) || 
               (!this.fileStore.isCancelled())) && 
              ((this.expander == null) || 
               (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
            	/*
            	 *  Broadcasts PLAYLIST_LOADED.
            	 */
          	  if (playlist != null)
          	  {
          	    Intent broadcastIntent = new Intent();
          	    broadcastIntent.setAction("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_LOADED");
          	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          	    
          	    // Set before the broadcast so receivers calling getCurrentPlaylist see the loaded
          	    // playlist.
          	    Radio94515_PlaylistManager.currentPlaylist = playlist;
          	    broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
          	    sendBroadcast(broadcastIntent);
          	 }
            }
            else
            {
          	  /*
          	   *  Broadcasts PLAYLIST_NOT_LOADED.
          	   */
         	    Intent broadcastIntent = new Intent();
          	  broadcastIntent.setAction("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          	  // Carries the status loadPlaylist left behind, for example STALE or NOT_FOUND.
          	  broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS", this.status.name());
          	  broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME", filename);
          	  sendBroadcast(broadcastIntent);
          	}
          }
          else
          {
            /* The load operation was cancelled by the user. */
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            /*
             * Broadcasts CANCELLED_LOADING.
             */
            this.broadcastError(filename, null);
          }
        }
        else
        {
	        // A null or empty filename ends here without touching any file.
	        this.setStatus(PlaylistStatus.ERROR_LOADING);
	        /*
	         * Broadcasts ERROR_LOADING.
	         */
	        this.broadcastError(filename, null); 
	      }
      }
      else if ("com.dallerio.radio70.Radio94515.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND builds a new playlist from the current one plus tracks taken from four
        // string-array resources.
        this.setStatus(PlaylistStatus.EXPANDING);
        /*
         * Gets the current playlist.
         */
        Playlist playlist = currentPlaylist;
        // Without a current playlist, the request fails with ERROR_EXPANDING and no playlist id.
        if (playlist != null)
        {
          /*
           * Gets the ID to be used in case the operation is cancelled or fails.
           */
          String cancelledId = playlist.getId();
          /*
           * Gets the intent parameters.
           */
          int resourceIdPodcastsItems = workIntent.getIntExtra(
        		                                 "com.dallerio.radio70.PlaylistManager.extra.FILES_RES_ID", 
        		                                 0);
          int resourceIdPodcastsTitles = workIntent.getIntExtra(
        		                                 "com.dallerio.radio70.PlaylistManager.extra.TITLES_RES_ID", 
        		                                 0);
          int resourceIdPodcastsDescriptions = workIntent.getIntExtra(
        		                                 "com.dallerio.radio70.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
        		                                 0);
          int resourceIdPodcastsTrackTypes = workIntent.getIntExtra( 
        		                                 "com.dallerio.radio70.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
        		                                 0); 
          String filename = workIntent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
          boolean autoSave = false;
          // A null FILENAME passes this test; autoSave then leads to savePlaylist, which rejects
          // it with ERROR_SAVING.
          if (!"".equals(filename))
          {
          	autoSave = workIntent.getBooleanExtra("com.dallerio.radio70.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          
          Playlist newPlaylist = null;
          // A cancel received before this point skips building, and newPlaylist stays null.
          if (this.cancelRequested)
          {
            /* The expand operation was cancelled by the user. */
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            /*
             * Broadcasts CANCELLED_EXPANDING.
             */
            this.broadcastError(null, playlist.getId());
            return;
          }
          else if (playlist != null)
          {
            Resources resources = this.getResources();
            if (resources != null)
            {
              /*
               * Expands the playlist.
               */
              this.expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
              // The builder sits in the field before building starts, so a CANCEL on the main
              // thread can call cancel() while tracks are added.
              if (this.expander != null)
              {
              	/*
               	 * Gets the resources.
               	 */
                String[] entries = resources.getStringArray(resourceIdPodcastsItems);
                // All four ids default to 0 when the extra is absent, and getStringArray throws
                // Resources.NotFoundException for an id with no array, so callers must pass every
                // one.
                String[] titles = resources.getStringArray(resourceIdPodcastsTitles);
                String[] descriptions = resources.getStringArray(resourceIdPodcastsDescriptions);
                String[] trackTypes = resources.getStringArray(resourceIdPodcastsTrackTypes);
                
	              // Keeps the source id and name, and copies the load mode, playlist mode,
	              // repeat mode and owner.
	              newPlaylist = expander.setLoadMode(playlist.getLoadMode())
                                      .setPlaylistMode(playlist.getPlaylistMode())
                                      .setRepeatMode(playlist.getRepeatMode())
                                      .setOwner(playlist.getOwner())
                                      .addTracks(entries, titles, descriptions, trackTypes)
                                      .build();
              }
            }
          }
          /*
           * Checks again for cancellation.
           */
          if ((this.expander != null) && (this.expander.isCancelled())) 
          {
            /* The expand operation was cancelled by the user. */
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            /*
             * Broadcasts CANCELLED_EXPANDING.
             */
            this.broadcastError(null, cancelledId);
          }
          else if (newPlaylist != null)
          {
            // EXPANDED is set and PLAYLIST_EXPANDED is sent before any auto-save, so listeners may
            // then see SAVING followed by SAVED or ERROR_SAVING.
            this.setStatus(PlaylistStatus.EXPANDED);
            /*
             * Broadcasts PLAYLIST_EXPANDED.
             */
      	    if (newPlaylist != null)
      	    {
      	      Intent broadcastIntent = new Intent();
      	      broadcastIntent.setAction("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      	      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      	    
      	      // Replaced before the broadcast so receivers see the expanded playlist.
      	      Radio94515_PlaylistManager.currentPlaylist = newPlaylist;
      	      broadcastIntent.putExtra("com.dallerio.radio70.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
         	    sendBroadcast(broadcastIntent);
            }
            
            if (autoSave)
            {
        	    /*
        	     * Saves the new expanded instance of the playlist to a file.
        	     */
          	this.savePlaylist(newPlaylist, filename);
            }
          }
          else
          {
            /*
             * Broadcasts ERROR_EXPANDING.
             */
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, cancelledId);
          }
        }
        else
        {
        	/*
        	 * Broadcasts ERROR_EXPANDING.
        	 */
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null); 
        }
      }
      else if ("com.dallerio.radio70.Radio94515.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes whatever currentPlaylist holds when the request is handled; a null playlist
        // ends in ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        /*
         *  Gets the local filename from the Intent parameters.
         */
        String filename = workIntent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.FILENAME");
    	  /*
    	   * Saves the current instance of the playlist to a file.
    	   */
      	this.savePlaylist(Radio94515_PlaylistManager.currentPlaylist, filename);
      }
      else if ("com.dallerio.radio70.Radio94515.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }
    
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches the
    // job now running instead of waiting behind it.
    if ((intent != null) && 
  	    ("com.dallerio.radio70.Radio94515.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.fileStore != null)
      {
        this.fileStore.state = CancelState.CANCELLED;
      }
      if (this.expander != null)
      {
      	this.expander.cancel();
      }
      // stopSelf() without a start id stops the service regardless of other requests started
      // since.
      this.stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }


}
