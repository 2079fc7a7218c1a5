/*
 * Matches the ringtone service's RINGTONE_SET and ERROR broadcasts by action. No activity state
 * changes on either, and other actions are ignored.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio94517SetRingtoneReceiver extends BroadcastReceiver {
    final Radio94517 activity;

    public Radio94517SetRingtoneReceiver(Radio94517 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dallerio.radio70.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
