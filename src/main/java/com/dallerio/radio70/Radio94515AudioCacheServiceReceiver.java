package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service and starts the activity's cache-sync task.
 */
public class Radio94515AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio94515 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		activity.startCacheSync();
	}
}
