package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the AudioCache broadcasts; each one brings the playlist's cache entries
 * up to date through Radio94518.startCacheSync.
 */
public class Radio94518AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio94518 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		activity.startCacheSync();
	}
}
