package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service; nothing is done with them.
 */
public class Radio94515$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio94515 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Every broadcast is accepted and dropped without touching the activity.
		Radio94515 activity = this.activity;
	}
}
