/*
 * Binds Radio94519 to the audio cache service. On connect it stores the service taken from the
 * binder, sets the bound flag and requests this activity's cache file. On disconnect it clears the
 * flag and the cache store.
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94519CacheServiceConnection implements ServiceConnection
{
    final Radio94519 station;

    Radio94519CacheServiceConnection(Radio94519 station)
    {
        this.station = station;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        station.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getTarget();
        station.cacheServiceBound = true;
        station.audioCacheService.requestCache("Radio94519_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // audioCacheService keeps its reference after a disconnect, so this flag is what reports
        // the lost link.
        station.cacheServiceBound = false;
        station.cacheStore = null;
    }
}
