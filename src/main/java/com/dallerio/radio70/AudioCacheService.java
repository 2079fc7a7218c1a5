/*
 * Keeps an in-memory map from stream URIs to cache entries (status, progress, file path,
 * availability) and starts helper services to download tracks and to save or load that map under a
 * file name. It listens for their broadcasts, updates the map from them, and sends its own
 * broadcasts and listener calls to the rest of the app. Work arrives as intents in onStartCommand,
 * or as direct calls through the binder or the static running reference. Switching to another
 * cache file is done in steps: requestCache saves the loaded file first and keeps the new name in
 * pendingFileName, and the saver receiver loads that name once the save ends. onCreate registers
 * the three receivers, and onDestroy unregisters them and saves the loaded file.
 */
package com.dallerio.radio70;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding each call to the wrapped cache. When cache is null,
 * which is the case after onDestroy, the read methods return an empty item, false, NONE or "", and
 * the write methods do nothing.
 */
public class AudioCacheService
    	extends Service
    	implements AudioCacheStore {

	/* Intent actions */
	
	public static final String ACTION_START =
			"com.dallerio.radio70.AudioCache.action.START";
	
	public static final String ACTION_SET_ITEM = 
			"com.dallerio.radio70.AudioCache.action.SET_ITEM";
			
	/**
	 * A DOWNLOAD intent is handled by reading EXTRA_FROM_URI, EXTRA_OVERWRITE and EXTRA_AUTOPLAY,
	 * with both booleans defaulting to false.
	 */
	public static final String ACTION_DOWNLOAD =
			"com.dallerio.radio70.AudioCache.action.DOWNLOAD";
	
	/**
	 * A DELETE intent needs only EXTRA_FROM_URI.
	 */
	public static final String ACTION_DELETE =
			"com.dallerio.radio70.AudioCache.action.DELETE";
	
	/**
	 * SAVE_CACHE and LOAD_CACHE read EXTRA_FILENAME and fall back to DEFAULT_CACHE_FILENAME when
	 * it is missing or empty.
	 */
	public static final String ACTION_SAVE_CACHE =
			"com.dallerio.radio70.AudioCache.action.SAVE_CACHE";
	
	public static final String ACTION_LOAD_CACHE =
			"com.dallerio.radio70.AudioCache.action.LOAD_CACHE";
	
	
	/* Intent extras */
	
	public static final String EXTRA_FROM_URI =
			"com.dallerio.radio70.extra.FROM_URI";
	
	/**
	 * Holds the local file path of a track, both in requests to the downloader and in the
	 * broadcasts sent back out.
	 */
	public static final String EXTRA_TO_PATH =
			"com.dallerio.radio70.extra.TO_PATH";
	
	/**
	 * Passed to the downloader and returned unchanged on the DOWNLOADED and ALREADY_IN_CACHE
	 * broadcasts.
	 */
	public static final String EXTRA_AUTOPLAY =
			"com.dallerio.radio70.extra.AUTOPLAY";
	
	/**
	 * Read from incoming DOWNLOAD intents, but the request sent to the downloader always carries
	 * false.
	 */
	public static final String EXTRA_OVERWRITE =
			"com.dallerio.radio70.extra.OVERWRITE";
	
	/**
	 * Same key is read from the downloader's error broadcast and written into this service's own
	 * ERROR broadcast.
	 */
	public static final String ERROR_MESSAGE =
			"com.dallerio.radio70.extra.ERROR_MESSAGE";
	
	public static final String EXTRA_FILE =
			"com.dallerio.radio70.extra.FILE";
	
	public static final String EXTRA_FILENAME =
			"com.dallerio.radio70.extra.FILENAME";
	
	/**
	 * Holds a CacheState as its name() string, so receivers can turn it back into the enum with
	 * CacheState.valueOf.
	 */
	public static final String EXTRA_STATUS =
			"com.dallerio.radio70.extra.STATUS";
	
	
	private final static String DEFAULT_CACHE_FILENAME =
			"com.dallerio.radio70_cache.dat";

	/**
	 * The running service, so that the station lists can show each track's cache state.
	 */
	static AudioCacheService running;

	/**
	 * Client listener for entry events, reached through the internal listeners on the map; it may
	 * be null, and every forward checks for that.
	 */
	CacheListener listener;
	
	/**
	 * Replaced as a whole when a load finishes and set to null in onDestroy, so every use checks
	 * it for null.
	 */
	AudioCacheStore cache;
	
	/**
	 * Set when a save starts; the saver receiver, onCreate and onDestroy reset it.
	 */
	boolean saving;
	/**
	 * Name of the save in flight: saveCache drops a repeat of it, and the saver receiver ignores
	 * broadcasts for any other name.
	 */
	String savingFileName;

	/**
	 * Set when a load starts; the loader receiver, onCreate and onDestroy reset it.
	 */
	boolean loading;
	/**
	 * Name of the load in flight, used in the same way as savingFileName but for loader
	 * broadcasts.
	 */
	String loadingFileName;
	
	/**
	 * Stays empty until a load succeeds; requestCache reads empty as nothing loaded yet.
	 */
	String loadedFileName = "";
	/**
	 * File to load once the current save ends; an empty string means there is none.
	 */
	String pendingFileName = "";
	
	/**
	 * All three receivers are null until onCreate registers them and become null again in
	 * onDestroy.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	
	private final Handler handler;

	
	/**
	 * Starts with an empty AudioCacheMap so store calls work before any file is loaded; onCreate
	 * keeps it unless it is AudioCacheMap.EMPTY.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap();
		handler = new Handler();
	}
	
	
	/**
	 * Sends the whole map, cast to AudioCacheMap, to AudioCacheSaver as an extra. The result comes
	 * back later as an AudioCacheSaver broadcast that AudioCacheSaverReceiver handles.
	 */
	private void saveCache(String filename) {

		if(filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		
		// A second request for the file already being saved is dropped; the saver receiver clears
		// savingFileName when that save ends.
		if(filename.equals(savingFileName)) {
			return;
		}
		
		Intent fileSaver = new Intent(this, AudioCacheSaver.class);
		fileSaver.putExtra("com.dallerio.radio70.extra.AUDIO_CACHE",
				(AudioCacheMap)cache);
		fileSaver.putExtra(EXTRA_FILENAME,
				filename);
		// Set before the saver starts so the receiver's filename check matches the reply.
		saving = true;
		savingFileName = filename;
		
		startService(fileSaver);
	}
	
	
	/**
	 * Starts AudioCacheLoader for the file; the map itself is replaced only when the LOADED
	 * broadcast arrives with the matching name.
	 */
	final void loadCache(String filename) {
		
		if(filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		
		// A repeat request for the file being loaded is dropped until the loader receiver clears
		// loadingFileName.
		if(filename.equals(loadingFileName)) {
			return;
		}
		
		Intent fileLoader = new Intent(this, AudioCacheLoader.class);
		fileLoader.putExtra(EXTRA_FILENAME,
				filename);
		loading = true;
		loadingFileName = filename;
		
		startService(fileLoader);
		
		// This load uses up the pending request, so it is cleared to stop the saver receiver from
		// loading the same file again.
		if(filename.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}
	
	
	/**
	 * Example: with nothing loaded, requesting "b" loads "b" at once. With "a" loaded, requesting
	 * "b" sets pending to "b" and saves "a", and the saver receiver then loads "b". With "a"
	 * loaded, requesting "a" only clears any pending name.
	 */
	public final void requestCache(String filename) {
		
		if(filename == null || filename.length() <= 0) {
			return;
		}

		if(loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(filename);
			return;
		}
		else if(!filename.equals(loadedFileName)) {
			// Set before the save starts because the saver receiver reads it when the save ends.
			pendingFileName = filename;
			saveCache(loadedFileName);
		}
		else {
			pendingFileName = "";
		}
	}

	
	/**
	 * Returns CacheItem.empty() when there is no cache, so callers never get null from this
	 * method.
	 */
	@Override
	public final CacheItem getItem(String from_uri) {
		
		if(cache != null) {
			return cache.getItem(from_uri);
		}
		return CacheItem.empty();
	}
	
	
	@Override
	public final void setItem(String from_uri, int id, CacheState status) {
		
		if(cache != null) {
			cache.setItem(from_uri, id, status);
		}
	}
	
	
	/**
	 * Stores only the client listener. The map keeps the service's internal listener, which reads
	 * this field on each event, so a new listener takes effect without being attached again.
	 */
	@Override
	public final void setListener(CacheListener l) {
		listener = l;
	}
	

	@Override
	public final boolean contains(String from_uri) {
		
		if(cache != null) {
			return cache.contains(from_uri);
		}
		return false;
	}
	
	
	@Override
	public final boolean isCached(String from_uri) {
		
		if(cache != null) {
			return cache.isCached(from_uri);
		}
		return false;
	}
	
	
	@Override
	public final CacheState getStatus(String from_uri) {
		
		if(cache != null) {
			return cache.getStatus(from_uri);
		}
		return CacheState.NONE;
 	}
	
	
    @Override
    public final void setProgress(String from_uri, int progress) {
    	
    	if(cache != null) {
    		cache.setProgress(from_uri, progress);
    	}
    }
    
    
    @Override
    public final void setStatus(String from_uri, CacheState status) {
    	
    	if(cache != null) {
    		cache.setStatus(from_uri, status);
    	}
    }
    
    
    @Override
    public final void setFilePath(String from_uri, String to_path) {
    	
    	if(cache != null) {
    		cache.setFilePath(from_uri, to_path);
    	}
    }
    
    
    @Override
    public final void setAvailable(String from_uri, boolean available) {
    	
    	if(cache != null) {
    		cache.setAvailable(from_uri, available);
    	}
    }
    
    
    /**
     * Returns true when the file is already cached and exists on disk (it sends ALREADY_IN_CACHE)
     * or when a download has been started. It returns false for a null cache, an empty URI or
     * unwritable storage. An entry marked cached whose file is gone falls through and is
     * downloaded again.
     */
    public final boolean download(String from_uri,
    		boolean overwrite,
    		boolean autoplay) {
    	
    	if(cache != null && from_uri != null && from_uri.length() > 0) {
    		if(!overwrite && cache.isCached(from_uri)) {
    			String to_path = cache.getFilePath(from_uri);
    			
    			if(new File(to_path).exists()) {
    		    	// Setting READY here lets the client see the file is ready to play without
    		    	// waiting for a download.
    		    	cache.setStatus(from_uri, CacheState.READY);
    				Intent intent = new Intent();
    				intent.setAction("com.dallerio.radio70.AudioCache.broadcast.ALREADY_IN_CACHE");
    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    				intent.putExtra(EXTRA_FROM_URI, from_uri);
    				intent.putExtra(EXTRA_TO_PATH, to_path);
    				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    				sendBroadcast(intent);
    	    		return true;
    			}
    		}
    		
    		// Steps in order: the entry is marked QUEUED, the cache directory is created if
    		// needed, and a new target path is stored on the entry.
    		if(FileUtils.isStorageWritable()) {
    			cache.setStatus(from_uri, CacheState.QUEUED);
    			// The result of mkdirs is ignored; the call only makes sure the directory tree
    			// exists.
    			new File(cache.getCachePath()).mkdirs();
    			String to_path = cache.generateFileName(from_uri);
    			cache.setFilePath(from_uri, to_path);

				final Intent fileDownloader = new Intent(this, FileDownloader.class);
				fileDownloader.putExtra(EXTRA_FROM_URI, from_uri);
				// Reads the path back from the cache, so the downloader gets whatever path the
				// store kept.
				fileDownloader.putExtra(EXTRA_TO_PATH, cache.getFilePath(from_uri));
				fileDownloader.putExtra("com.dallerio.radio70.extra.ACCEPT_HEADER",
						"audio/*");
				fileDownloader.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Overwrite is always false here; the caller's flag only decides whether the
				// cached-file shortcut above is skipped.
				fileDownloader.putExtra(EXTRA_OVERWRITE, false);
				// The downloader is asked to accept audio types and to reject text/html.
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				fileDownloader.putStringArrayListExtra("com.dallerio.radio70.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

				startService(fileDownloader);
				
				return true;
    		}
    	}
    	return false;
    }
    
    
    @Override
    public final String getCachePath() {
    	
    	if(cache != null) {
    		return cache.getCachePath();
    	}
    	return "";
    }

    
    @Override
    public final String getFilePath(String uri) {
		
    	if(cache != null) {
    		return cache.getFilePath(uri);
    	}
    	return "";
	}
	
	
	@Override
	public final String getFileName(String uri) {
		
    	if(cache != null) {
    		return cache.getFileName(uri);
    	}
    	return "";
	}
	
	
	@Override
	public final String generateFileName(String uri) {
		
    	if(cache != null) {
    		return cache.generateFileName(uri);
    	}
    	return "";
	}

	
	/**
	 * Only an entry in DOWNLOADING state leads to a CANCEL request to FileDownloader. A QUEUED
	 * entry, or any other state, causes no action here.
	 */
	public final void cancelDownload(String from_uri) {
		
		if(cache == null || from_uri == null || from_uri.length() <= 0) {
			return;
		}

		final CacheState status = cache.getStatus(from_uri);
		
		if(status == CacheState.QUEUED) {
		}
		else if(status == CacheState.DOWNLOADING) {
			// FileDownloader's later CANCELLED broadcast is what sets the entry to CANCELLED, in
			// FileDownloaderReceiver.
			final Intent intent = new Intent(
					"com.dallerio.radio70.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, from_uri);
			startService(intent);
		}
	}
	
	
	/**
	 * Returns false unless the cache exists, the URI is non-empty, storage is writable and the
	 * entry is cached. An empty stored path returns true with nothing deleted. An existing file is
	 * deleted on a FileDeleteTask, whose FileDeleteCallback gets this service, the URI and the
	 * path.
	 */
	public final boolean deleteItem(String from_uri) {
		
		if(cache != null && from_uri != null
				&& from_uri.length() > 0 && FileUtils.isStorageWritable()
				&& cache.isCached(from_uri)) {

			String to_path = cache.getFilePath(from_uri);

			if(to_path == null || to_path.length() <= 0) {
				return true;
			}
			
			File fileToDelete = new File(to_path);
				
			if(fileToDelete.exists()) {
				new FileDeleteTask(
						new FileDeleteCallback(this, from_uri, to_path))
				.execute(to_path);
			}
			else {
				// The file is already gone, so only the entry is updated: it is marked unavailable
				// and READY.
				cache.setAvailable(from_uri, false);
				cache.setStatus(from_uri, CacheState.READY);
			}
		}
		else {
			return false;
		}
		return true;
	}

	
	/**
	 * Each broadcast helper sends an implicit broadcast with CATEGORY_DEFAULT, so receivers must
	 * include that category in their filters.
	 */
	final void broadcastDownloading(String from_uri, String to_path) {
		
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from_uri);
		intent.putExtra(EXTRA_TO_PATH, to_path);
		sendBroadcast(intent);
	}

	
	final void broadcastDownloaded(String from_uri, String to_path, boolean autoplay) {
		
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from_uri);
		intent.putExtra(EXTRA_TO_PATH, to_path);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	
	final void broadcastDeleted(String from_uri, String to_path) {
		
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from_uri);
		intent.putExtra(EXTRA_TO_PATH, to_path);
		sendBroadcast(intent);
	}

	
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	
	/**
	 * Three helpers share the ERROR action and differ only in extras: this one sends the file and
	 * a message, broadcastFileError sends just the file, and broadcastError sends an empty file.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	
	final void broadcastFileError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	
	/**
	 * Fired for each status change reported by the map's listeners.
	 */
	final void broadcastStatusChange(String file, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dallerio.radio70.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	
    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return new ServiceBinder(this);
    }
    
    
    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    
    /**
     * Publishes this instance through running, puts the internal listener on the map, and
     * registers each receiver only if it is not registered yet.
     */
    @Override
    public void onCreate() {
    	running = this;
		if(cache == null
				|| cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The map reports events to ServiceCacheListener, which forwards them to the client
		// listener and broadcasts status changes.
		cache.setListener(new ServiceCacheListener(this));
		
    	if(downloaderReceiver == null) {
	    	IntentFilter filter = 
	    			new IntentFilter("com.dallerio.radio70.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("com.dallerio.radio70.FileDownloader.broadcast.DOWNLOADING");
	    	filter.addAction("com.dallerio.radio70.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.dallerio.radio70.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver(this);
	        
	        if(downloaderReceiver != null) {
	        	registerAppReceiver(downloaderReceiver, filter);
	        }
    	}
	    
	    if(saverReceiver == null) {
	    	IntentFilter saveFilter = 
	    			new IntentFilter("com.dallerio.radio70.AudioCacheSaver.broadcast.SAVED");
	    	saveFilter.addAction("com.dallerio.radio70.AudioCacheSaver.broadcast.CANCELLED");
	    	saveFilter.addAction("com.dallerio.radio70.AudioCacheSaver.broadcast.ERROR");
	    	saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver(this);
	        
	        if(saverReceiver != null) {
	        	registerAppReceiver(saverReceiver, saveFilter);
	        	// Reset on registration because no save started before this receiver existed can
	        	// be reported to it.
	        	saving = false;
	        	savingFileName = "";
	        }
	    }
	    
	    if(loaderReceiver == null) {
	    	IntentFilter loadFilter = 
	    			new IntentFilter("com.dallerio.radio70.AudioCacheLoader.broadcast.LOADED");
	    	loadFilter.addAction("com.dallerio.radio70.AudioCacheLoader.broadcast.CANCELLED");
	    	loadFilter.addAction("com.dallerio.radio70.AudioCacheLoader.broadcast.ERROR");
	    	loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver(this);
	        
	        if(loaderReceiver != null) {
	        	registerAppReceiver(loaderReceiver, loadFilter);
	        	loading = false;
	        	loadingFileName = "";
	        }
	    }
    }
    
    
    /**
     * From Android 13 on, receivers registered at runtime are marked not exported, so only
     * broadcasts from this app or the system reach them. Older versions take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else {
    		registerReceiver(receiver, filter);
    	}
    }
    
    
    /**
     * Expects a non-null intent that has an action. Each branch only starts asynchronous work, and
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        
        if(action.equals(ACTION_START)) {
        }
        else if(action.equals(ACTION_SAVE_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	if(filename == null || filename.length() == 0) {
        		filename = DEFAULT_CACHE_FILENAME;
        	}
        	saveCache(filename);
        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	if(filename == null || filename.length() == 0) {
        		filename = DEFAULT_CACHE_FILENAME;
        	}
        	loadCache(filename);
        }
        else if(action.equals(ACTION_SET_ITEM)) {
        }
        else if(action.equals(ACTION_DOWNLOAD)) {
        	download(
        			intent.getStringExtra(EXTRA_FROM_URI),
        			intent.getBooleanExtra(EXTRA_OVERWRITE, false),
        			intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        else if(action.equals(ACTION_DELETE)) {
        	deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }
    
    
    /**
     * Receivers are unregistered first, which also resets the saving flags so the final save of
     * loadedFileName is not dropped as a duplicate. That save has to run before cache is set to
     * null, because saveCache returns early on a null cache.
     */
    @Override
    public void onDestroy() {
	    if(running == this) {
	    	running = null;
	    }
	    if(downloaderReceiver != null) {
	    	unregisterReceiver(downloaderReceiver);
	        downloaderReceiver = null;
	    }

	    if(saverReceiver != null) {
	    	unregisterReceiver(saverReceiver);
	        saverReceiver = null;
	        saving = false;
	        savingFileName = "";
	    }
	    
	    if(loaderReceiver != null) {
	    	unregisterReceiver(loaderReceiver);
	        loaderReceiver = null;
	        loading = false;
	        loadingFileName = "";
	    }
	    // When nothing was ever loaded, loadedFileName is empty and this call does nothing.
	    saveCache(loadedFileName);
	    
	    if(cache != null) {
	    	cache.setListener(null);
	    }
    	cache = null;
    }

    
    /**
     * Listener for the map: add, progress and status events go to the outer listener field, and
     * status changes are also broadcast.
     */
    private class ServiceCacheListener
    			implements CacheListener {
    	
		private final AudioCacheService service;
    	
    	public ServiceCacheListener(AudioCacheService s) {
    		super();
    		service = s;
    	}
    	
		@Override
		public void onAddItem(String id) {
			if(listener != null) {
				listener.onAddItem(id);
			}
		}

		@Override
		public void onSetProgress(String id, int progress) {
			if(listener != null) {
				listener.onSetProgress(id, progress);
			}
		}

		@Override
		public void onSetStatus(String id, CacheState status) {
			if(listener != null) {
				listener.onSetStatus(id, status);
			}
			broadcastStatusChange(id, status);
		}
    }
	
    
	/**
	 * Attached to a map after it is loaded. Add events go to the client listener, while progress
	 * and status events become STATUS_CHANGE broadcasts only.
	 */
	class LoadedCacheListener
						implements CacheListener {

		private final AudioCacheLoaderReceiver loader;
    	
		public LoadedCacheListener(AudioCacheLoaderReceiver l) {
			super();
			loader = l;
		}
		
		@Override
		public void onAddItem(String id) {
			if(listener != null) {
				listener.onAddItem(id);
			}
		}

		@Override
		public void onSetProgress(String id, int progress) {
			// Broadcasts the entry's current status, not the progress value.
			broadcastStatusChange(id, getStatus(id));
		}

		@Override
		public void onSetStatus(String id, CacheState status) {
			broadcastStatusChange(id, status);
		}
	}


	/**
	 * Turns FileDownloader broadcasts into entry updates and this service's own broadcasts.
	 * Broadcasts for an empty URI, or for a URI not in the cache, are ignored.
	 */
	static class FileDownloaderReceiver
			extends BroadcastReceiver {


		final AudioCacheService service;


		public FileDownloaderReceiver(AudioCacheService s) {
			super();
			service = s;
		}


		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// A download has begun: the entry moves to DOWNLOADING and the event is sent on to the
			// app.
			if("com.dallerio.radio70.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0
						&& service.cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}

			// The entry is marked available first and then set to DOWNLOADED, before the app is
			// told, with autoplay passed through.
			if("com.dallerio.radio70.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0
						&& service.cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					service.cache.setAvailable(fromUri, true);
					service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

					service.broadcastDownloaded(fromUri, toPath, autoplay);
				}
			}
			else if("com.dallerio.radio70.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0
						&& service.cache.contains(fromUri)) {
					service.cache.setStatus(fromUri, CacheState.CANCELLED);
				}
			}
			else if("com.dallerio.radio70.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0
						&& service.cache.contains(fromUri)) {
					service.cache.setStatus(fromUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE);
					if(errorMessage != null && errorMessage.length() > 0) {
						service.broadcastErrorMessage(fromUri, errorMessage);
					}
					else {
						service.broadcastError();
					}
				}
			}

		}
	}


	/**
	 * Acts only on broadcasts whose filename equals savingFileName. On SAVED, CANCELLED or ERROR
	 * it clears the saving state and then loads any pending file, so a switch to another file goes
	 * ahead even when the save fails.
	 */
	static class AudioCacheSaverReceiver
			extends BroadcastReceiver {


		final AudioCacheService service;


		public AudioCacheSaverReceiver(AudioCacheService s) {
			super();
			service = s;
		}


		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("com.dallerio.radio70.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename == null || !filename.equals(service.savingFileName)) {
					return;
				}
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFileName = "";
				// This is the second step of requestCache: the file waiting for this save is
				// loaded now.
				if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
			else if("com.dallerio.radio70.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename == null || !filename.equals(service.savingFileName)) {
					return;
				}
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
			else if("com.dallerio.radio70.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename == null || !filename.equals(service.savingFileName)) {
					return;
				}
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}

		}
	}


	/**
	 * LOADED replaces the map with the one in the intent, records loadedFileName and attaches
	 * LoadedCacheListener. CANCELLED and ERROR keep the current map and loadedFileName.
	 */
	static class AudioCacheLoaderReceiver
			extends BroadcastReceiver {

		final AudioCacheService service;


		public AudioCacheLoaderReceiver(AudioCacheService s) {
			super();
			service = s;
		}


		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("com.dallerio.radio70.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename == null || !filename.equals(service.loadingFileName)) {
					return;
				}
				service.loadedFileName = filename;
				// Expects the extra to hold an AudioCacheMap; the new map becomes the store that
				// all later calls use.
				service.cache =
						(AudioCacheMap)intent.
						getParcelableExtra("com.dallerio.radio70.extra.AUDIO_CACHE");
				if(filename.equals(service.pendingFileName)) {
					service.pendingFileName = "";
				}
				// Uses service.new because LoadedCacheListener is an inner class and needs the
				// outer service instance.
				service.cache.setListener(service.new LoadedCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
			else if("com.dallerio.radio70.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename == null || !filename.equals(service.loadingFileName)) {
					return;
				}
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
			else if("com.dallerio.radio70.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(filename == null || !filename.equals(service.loadingFileName)) {
					return;
				}
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}

		}
	}

}
