/*
 * Listens for the ringtone service's "set" and "error" broadcasts. It matches both actions but
 * changes nothing for either, so receiving them has no visible effect.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio94523SetRingtoneReceiver extends BroadcastReceiver {

	final Radio94523 activity;
	
	public Radio94523SetRingtoneReceiver(Radio94523 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Calling equals on the literal means a null action falls through both checks instead of
		// throwing.
		if ("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// nothing to update
		} else if ("com.dallerio.radio70.SetRingtoneService.ERROR".equals(action)) {
			// nothing to update
		}
	}
}
