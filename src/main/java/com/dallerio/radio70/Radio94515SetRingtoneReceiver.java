/*
 * Matches the ringtone service's RINGTONE_SET and ERROR actions. Neither branch does anything, so
 * both broadcasts, and any other action, leave the activity as it was.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the ringtone service.
 */
public class Radio94515SetRingtoneReceiver extends BroadcastReceiver {
	final Radio94515 activity;

	/**
	 * Constructor.
	 */
	public Radio94515SetRingtoneReceiver(final Radio94515 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if ("com.dallerio.radio70.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.dallerio.radio70.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
