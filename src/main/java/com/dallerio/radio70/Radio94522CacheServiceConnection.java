/*
 * Stores the bound cache service and asks it to load this screen's cache file; disconnect clears
 * both the flag and the service reference.
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Manage binding to and unbinding from the cache service. */
final class Radio94522CacheServiceConnection implements ServiceConnection {

	final Radio94522 owner;

	Radio94522CacheServiceConnection(final Radio94522 radio94522) {
		owner = radio94522;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
				.getTarget();
		owner.cacheBound = true;
		// Runs on every connect, so each rebind requests the same file again.
		owner.audioCacheService.requestCache("Radio94522_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		owner.cacheBound = false;
		owner.audioCacheService = null;
	}
}
