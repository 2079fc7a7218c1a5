package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache-service broadcasts; activity is the owning screen, whose playlist cache
 * entries are synchronized on each broadcast.
 */
public class Radio94520AudioCacheServiceReceiver extends BroadcastReceiver {
    
    Radio94520 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.startCacheSync();
    }
}
