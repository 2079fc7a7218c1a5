package com.dallerio.radio70;

import android.app.Activity;

/**
 * Starts the screens that ActivityLauncher asks for.
 */
final class ServiceHelper {

	private ServiceHelper() {
	}

	/**
	 * Called before a launch request is built. A direct start needs nothing prepared.
	 */
	static void prepare() {
	}

	/**
	 * Opens the screen that the request carries, from the given parent.
	 */
	static void start(Activity parent, LaunchRequest request) {
		parent.startActivity(request.intent);
	}
}
