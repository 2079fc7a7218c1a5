package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver holding a reference to the activity; each broadcast of the audio cache
 * service starts the activity's cache-sync task.
 */
public class Radio94517$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio94517 activity;

    @Override
    public void onReceive(Context arg0, Intent arg1) {
        // A status change is what the cache-sync task itself causes, so it starts nothing.
        if (!"com.dallerio.radio70.AudioCache.broadcast.STATUS_CHANGE".equals(arg1.getAction()))
            activity.startCacheSync();
    }
}
