package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive only reads the static cache switch, which is false here.
 */
public class Radio94518$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio94518 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio94518.usesAudioCache();
	}
}
