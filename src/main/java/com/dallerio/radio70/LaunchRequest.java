package com.dallerio.radio70;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen to open: the intent. The activity that opens it is passed to ServiceHelper.start.
 */
final class LaunchRequest {
	final Intent intent;

	LaunchRequest(Activity parent, Intent intent) {
		this.intent = intent;
	}
}
