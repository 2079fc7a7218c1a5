package com.dallerio.radio70;

import android.app.Activity;

/**
 * Called by every screen right after ActivityLifecycle.onActivityCreated.
 */
final class ActivityInitializer {

	private ActivityInitializer() {
	}

	/**
	 * Each screen starts the ad fallback cycle from the first network again. AdFallbackManager
	 * keeps that index statically, so any instance resets it.
	 */
	static void initialize(Activity activity) {
		new AdFallbackManager().resetFallbackIndex();
	}
}
