package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94524CacheServiceConnection implements ServiceConnection {

    final Radio94524 activity;

    Radio94524CacheServiceConnection(Radio94524 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

        // Retrieve cache service instance from binder
        activity.audioCacheService =
                (AudioCacheService) ((ServiceBinder) binder).getTarget();

        // The flag is set before requestCache. Each activity class passes its own cache file name.
        activity.cacheServiceBound = true;

        // Hand the cache file name to the service
        activity.audioCacheService.requestCache("Radio94524_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

        // The flag is cleared before the unused store is dropped, and audioCacheService keeps its
        // reference.
        activity.cacheServiceBound = false;

        activity.cacheStore = null;
    }

}
