/*
 * Handles the set-ringtone service's broadcasts by action name. Both the success action and the
 * error action are matched, but neither leads to further work here.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in Radio94520.onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts;
 * activity is set once.
 */
public class Radio94520SetRingtoneReceiver extends BroadcastReceiver {
    
    final Radio94520 activity;
    
    public Radio94520SetRingtoneReceiver(Radio94520 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equals on the literal means a null action matches neither branch and throws
        // nothing.
        if ("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dallerio.radio70.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
