/*
 * AdNetwork with no behaviour. Showing, the before and after hooks and pausing all report false,
 * and both intervals are 0.
 */
package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class OfferwallProvider extends AdNetwork {

	public OfferwallProvider() {
		// empty
	}

	/**
	 * Ignores all three arguments and returns false.
	 */
	@Override
	public boolean beforeAds(Activity parentActivity, ViewGroup container,
			AdSlot slot) {
		return false;
	}

	@Override
	protected boolean afterAds(Activity parentActivity, View adsView) {
		return false;
	}

	@Override
	public boolean show(Activity parentActivity) {
		return false;
	}

	@Override
	protected boolean onPauseActivity() {
		return false;
	}

	@Override
	protected int getMinInterval() {
		return 0;
	}

	@Override
	protected int getMaxInterval() {
		return 0;
	}

}
