package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver holding a reference to the activity; each broadcast of the audio cache
 * service starts the activity's cache-sync task.
 */
public class Radio94517AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio94517 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.startCacheSync();
    }
}
