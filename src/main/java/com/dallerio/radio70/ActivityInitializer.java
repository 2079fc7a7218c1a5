package com.dallerio.radio70;

import android.app.Activity;

/**
 * Called by every screen right after ActivityLifecycle.onActivityCreated.
 */
final class ActivityInitializer {

	/** The fallback listener shared by all screens; AdFallbackManager keeps its state statically. */
	private static AdFallbackManager fallbackManager;

	private ActivityInitializer() {
	}

	/**
	 * Each screen starts the ad fallback cycle from the first network again.
	 */
	static void initialize(Activity activity) {
		if (fallbackManager == null) {
			fallbackManager = new AdFallbackManager();
		}
		fallbackManager.resetFallbackIndex();
	}
}
