package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver
        extends BroadcastReceiver {
  
final AudioCacheService service;


public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService s) {
    super();
    service = s;
}


/* (non-Javadoc)
 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
 */
   @Override
   public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      
      // Results whose filename differs from loadingFileName are ignored, so an outdated or foreign
      // load cannot replace the cache.
      if("com.dallerio.radio70.AudioCacheLoader.broadcast.LOADED".equals(action)) {
          String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
          if(filename == null || !filename.equals(service.loadingFileName)) {
              return;
          }
          // The cache is replaced by the map carried in the broadcast. It gets its own listener,
          // and the loading state is cleared only after the LOADED broadcast.
          service.loadedFileName = filename;
          service.cache = 
                  (AudioCacheMap)intent.
                      getParcelableExtra("com.dallerio.radio70.extra.AUDIO_CACHE");
          // Dropping the pending name here keeps the saver receiver from loading this file again.
          if(filename.equals(service.pendingFileName)) {
              service.pendingFileName = "";
          }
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
