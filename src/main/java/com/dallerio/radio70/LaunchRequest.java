package com.dallerio.radio70;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen to open: the intent and the activity that opens it.
 */
final class LaunchRequest {
	final Activity parent;
	final Intent intent;

	LaunchRequest(Activity parent, Intent intent) {
		this.parent = parent;
		this.intent = intent;
	}
}
