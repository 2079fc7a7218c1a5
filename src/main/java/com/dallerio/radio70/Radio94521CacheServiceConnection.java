/*
 * Binds the activity to the audio cache service. On connect it stores the service, sets cacheBound
 * and asks for the named cache file. On disconnect it clears the flag and the reference.
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94521CacheServiceConnection
  implements ServiceConnection
  {
	final Radio94521 owner;

	Radio94521CacheServiceConnection(final Radio94521 radio94521)
	{
	owner = radio94521;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
										 final IBinder service)
	{

	owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getTarget();
	owner.cacheBound = true;
	owner.audioCacheService.requestCache("Radio94521_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name)
    {

        owner.cacheBound = false;
        owner.audioCacheService = null;
    }
}
