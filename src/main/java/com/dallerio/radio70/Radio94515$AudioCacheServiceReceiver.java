package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service and starts the activity's cache-sync task.
 */
public class Radio94515$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio94515 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Radio94515 activity = this.activity;

		// A status change is what the cache-sync task itself causes, so only the other broadcasts
		// start it again.
		if (!"com.dallerio.radio70.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
			Radio94515.startCacheSync(activity);
		}
	}
}
