package com.dallerio.radio70;

import android.app.Activity;

/**
 * Looks up the app's resources by name. Each screen keeps one instance.
 */
final class ActivityHelper {

	/**
	 * The id of the string resource with the given name, as the action bar shows it; 0 when the
	 * app has no such string.
	 */
	int getActionBarLabel(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "string", activity.getPackageName());
	}
}
