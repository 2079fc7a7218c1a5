package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the activity's cache-sync task on each broadcast of the audio cache service.
 */
public class Radio94516AudioCacheServiceReceiver extends
		BroadcastReceiver {
	Radio94516 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.startCacheSync();
	}
}
