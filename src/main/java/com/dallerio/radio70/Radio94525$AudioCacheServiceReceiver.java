package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A cache broadcast receiver that keeps a Radio94525 reference.
 */
public class Radio94525$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio94525 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache broadcasts need no handling here.
    }
}
