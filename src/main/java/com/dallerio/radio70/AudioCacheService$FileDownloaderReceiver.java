package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver
        extends BroadcastReceiver {


final AudioCacheService service;


public AudioCacheService$FileDownloaderReceiver(AudioCacheService s) {
    super();
    service = s;
}


/* (non-Javadoc)
 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
 */
   @Override
   public void onReceive(Context context, Intent intent) {
      // Each branch acts only on URIs present in the current cache. Reports for items that are not
      // there, for example after another cache file was loaded, are dropped.
      final String action = intent.getAction();
      
      if("com.dallerio.radio70.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
          String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

          if(fromUri != null && fromUri.length() > 0
                  && service.cache.contains(fromUri)) {
              String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
              service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
              service.broadcastDownloading(fromUri, toPath);
          }
      }

      if("com.dallerio.radio70.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
          String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

          if(fromUri != null && fromUri.length() > 0
                  && service.cache.contains(fromUri)) {
              String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
              // Availability is set before the status, so anything reacting to the DOWNLOADED
              // status change already sees the item as available.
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
              // Only the status changes, with no broadcast from here. The status listener still
              // broadcasts STATUS_CHANGE.
              service.cache.setStatus(fromUri, CacheState.CANCELLED);
          }
      }
      else if("com.dallerio.radio70.FileDownloader.broadcast.ERROR".equals(action)) {
          String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

          if(fromUri != null && fromUri.length() > 0
                  && service.cache.contains(fromUri)) {
              // The status is set to ERROR before the error broadcast. A missing or empty message
              // falls back to the generic error with an empty file extra.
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
