/*
 * Receives the ringtone service's broadcasts for the activity. It compares the action with the set
 * and error actions, and no action, matched or not, changes any state.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Receive updates when ringtones are set */
public class Radio94518SetRingtoneReceiver extends BroadcastReceiver {
	final Radio94518 activity;

	public Radio94518SetRingtoneReceiver(Radio94518 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.dallerio.radio70.SetRingtoneService.ERROR".equals(action)) {
		}

	}
}
