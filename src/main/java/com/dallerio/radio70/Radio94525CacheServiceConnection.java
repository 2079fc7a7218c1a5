package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94525CacheServiceConnection implements ServiceConnection {

    final Radio94525 activity;

    Radio94525CacheServiceConnection(Radio94525 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getTarget();

        // Each activity passes its own cache file name.
        activity.cacheServiceBound = true;

        activity.audioCacheService.requestCache("Radio94525_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

        // The flag is cleared before the unused store is dropped, and audioCacheService keeps its
        // reference.
        activity.cacheServiceBound = false;

        activity.cacheStore = null;
    }
}
