/*
 * Inactive AdNetwork: none of its methods touch the activity or views. The four boolean hooks
 * return false and the min and max intervals are 0.
 */
package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class LeadBoltProvider extends AdNetwork {

	public LeadBoltProvider() {
		// empty
	}

	/**
	 * False is returned whatever container or slot is passed.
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
