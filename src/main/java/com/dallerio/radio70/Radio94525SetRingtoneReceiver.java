package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for the RINGTONE_SET and ERROR broadcasts between onStart and onStop of its activity.
 */
public class Radio94525SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio94525 activity;

    public Radio94525SetRingtoneReceiver(Radio94525 radio94525)
    {
        super();
        activity = radio94525;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            // nothing to update
        }
        else if ("com.dallerio.radio70.SetRingtoneService.ERROR".equals(action))
        {
            // nothing to update
        }
    }
}
