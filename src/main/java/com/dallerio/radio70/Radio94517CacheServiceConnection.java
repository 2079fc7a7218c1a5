/*
 * Tracks the binding to the audio cache service. On connect it stores the service, marks it bound
 * and requests the cache file Radio94517_cache.dat; on disconnect it clears the bound flag and the
 * activity's cacheStore.
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94517CacheServiceConnection implements ServiceConnection {
    final Radio94517 radio;

    Radio94517CacheServiceConnection(Radio94517 parent) {
        this.radio = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getTarget();
        this.radio.cacheBound = true;
        this.radio.audioCacheService.requestCache("Radio94517_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.radio.cacheBound = false;
        this.radio.cacheStore = null;
    }
}
