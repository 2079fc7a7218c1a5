package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the ad networks AdFallbackManager drives. A network overrides the calls it offers;
 * every other call reports that nothing was shown (false, or 0).
 */
public abstract class AdNetwork {

	/** Told when this network's ad fails; AdFallbackManager sets itself here. */
	FallbackListener listener;

	/** Set when the network is chosen as a fallback. */
	boolean enabled;

	// --- Lifecycle, passed on by AdFallbackManager ---

	void onCreate(Activity activity) {
	}

	void onPause(Activity activity) {
	}

	void onResume(Activity activity) {
	}

	// --- Availability and placement ---

	protected boolean isAvailable() {
		return false;
	}

	public boolean canShow(Activity activity) {
		return false;
	}

	protected boolean canShowIn(Activity activity, View view) {
		return false;
	}

	public boolean tryShowInSlot(Activity activity, ViewGroup container, AdSlot slot) {
		return false;
	}

	/** Also the id of the view the ad goes in (see AdFallbackManager.showNextFallback). */
	protected int getPriority() {
		return 0;
	}

	protected int getTimeout() {
		return 0;
	}

	// --- Showing around a screen's content ---

	public boolean beforeAds(Activity parentActivity, ViewGroup container, AdSlot slot) {
		return false;
	}

	protected boolean afterAds(Activity parentActivity, View adsView) {
		return false;
	}

	public boolean show(Activity parentActivity) {
		return false;
	}

	protected boolean onPauseActivity() {
		return false;
	}

	protected int getMinInterval() {
		return 0;
	}

	protected int getMaxInterval() {
		return 0;
	}
}
