package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94523CacheServiceConnection implements ServiceConnection {

    final Radio94523 activity;

    Radio94523CacheServiceConnection(Radio94523 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

        // Retrieve cache service instance from binder
        activity.audioCacheService =
                (AudioCacheService) ((ServiceBinder) binder).getTarget();

        activity.cacheServiceBound = true;

        // Each activity class passes its own cache file name.
        activity.audioCacheService.requestCache("Radio94523_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

        // Only the flag is cleared, and audioCacheService keeps its reference.
        activity.cacheServiceBound = false;
    }

}
