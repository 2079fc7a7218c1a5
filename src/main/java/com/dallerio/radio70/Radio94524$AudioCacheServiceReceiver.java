package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Its onReceive is empty, so every broadcast it gets is ignored.
 */
public class Radio94524$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio94524 activity;
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
