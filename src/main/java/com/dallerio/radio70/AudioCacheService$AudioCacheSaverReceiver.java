package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver
 extends BroadcastReceiver {


final AudioCacheService service;


public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService s) {
    super();
    service = s;
}


/* (non-Javadoc)
 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
 */
   @Override
   public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      
      // Only a result for the file being saved is handled. Others are ignored.
      if("com.dallerio.radio70.AudioCacheSaver.broadcast.SAVED".equals(action)) {
          String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
          if(filename == null || !filename.equals(service.savingFileName)) {
              return;
          }
          service.broadcastSaved(filename);
          service.saving = false;
          service.savingFileName = "";
          // Every outcome starts the pending load, so a cache switch from requestCache goes ahead
          // even when saving the old file fails or is cancelled. The pending name is cleared
          // afterwards so it runs only once.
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
