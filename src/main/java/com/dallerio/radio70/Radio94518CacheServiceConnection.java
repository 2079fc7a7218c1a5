/*
 * Binds the activity to the audio cache service. On connect it takes the service object from the
 * binder, marks the binding live and asks the service for this activity's cache file. On
 * disconnect it clears the flag and the cache store.
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94518CacheServiceConnection implements ServiceConnection {
    final Radio94518 radio;

    Radio94518CacheServiceConnection(Radio94518 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.radio.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getTarget();
        this.radio.cacheServiceBound = true;
        // The request runs after cacheService is assigned, so it goes through the field the other
        // tasks read.
        this.radio.cacheService.requestCache("Radio94518_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // cacheService is not cleared here, so cacheServiceBound is the flag that reflects the lost
        // connection.
        this.radio.cacheServiceBound = false;
        this.radio.cacheStore = null;
    }
}
