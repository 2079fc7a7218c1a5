/*
 * Receives the ringtone service's result broadcasts for the Radio94516 activity passed at
 * construction. onReceive reads the intent action and compares it against the two result action
 * names.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio94516SetRingtoneReceiver extends
		BroadcastReceiver {
	final Radio94516 activity;

	public Radio94516SetRingtoneReceiver(Radio94516 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Both results are matched, but neither changes any activity state.
		if ("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.dallerio.radio70.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
