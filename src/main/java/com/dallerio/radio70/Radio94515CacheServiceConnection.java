/*
 * When the service connects, its binder target is stored on the activity, cacheBound is set, and
 * the cache file is requested. When it disconnects, the flag and cacheStore are cleared.
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio94515 to the cache service and loads its cache file.
 */
final class Radio94515CacheServiceConnection implements ServiceConnection {
    final Radio94515 radio;

    Radio94515CacheServiceConnection(Radio94515 parent) {
        this.radio = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getTarget();
        this.radio.cacheBound = true;
        // audioCacheService is assigned before the request, so a sync started by a later cache
        // broadcast finds it set.
        this.radio.audioCacheService.requestCache("Radio94515_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.radio.cacheBound = false;
        // audioCacheService itself stays assigned; only the flag and the store are dropped.
        this.radio.cacheStore = null;
    }
}
