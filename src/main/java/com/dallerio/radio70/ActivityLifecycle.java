package com.dallerio.radio70;

import android.app.Activity;

/**
 * Per-activity lifecycle hooks. Every screen calls the matching hook from each of its Activity
 * callbacks; the hooks hand create, resume, pause and destroy on to AdFallbackManager, which
 * passes them to the ad networks it holds.
 */
final class ActivityLifecycle {

	private ActivityLifecycle() {
	}

	static void onActivityCreated(Activity activity) {
		AdFallbackManager.dispatchCreate(activity);
	}

	/**
	 * AdFallbackManager has no start, restart, stop or back-pressed dispatch, so these hooks pass
	 * nothing on.
	 */
	static void onActivityStarted(Activity activity) {
	}

	static void onActivityRestarted() {
	}

	static void onActivityResumed(Activity activity) {
		AdFallbackManager.dispatchResume(activity);
	}

	static void onActivityPaused(Activity activity) {
		AdFallbackManager.dispatchPause(activity);
	}

	static void onActivityStopped(Activity activity) {
	}

	static void onActivityDestroyed(Activity activity) {
		AdFallbackManager.dispatchDestroy();
	}

	static void onActivityBackPressed(Activity activity) {
	}
}
