package com.dallerio.radio70;

import android.view.View;

/** Blinks the current time view. */
final class Radio94522BlinkRunnable implements Runnable {

	final Radio94522 owner;

	Radio94522BlinkRunnable(final Radio94522 radio94522) {
		owner = radio94522;
	}

	/** Toggles the visibility of the current time view. */
	@Override
	public final void run() {
		// No-op while the view is null; the flag does not flip then.
		if (owner.currentTimeView != null) {
			// The view follows the flag before it flips, so runs alternate visible and invisible.
			if (owner.blinkVisible) {
				owner.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				owner.currentTimeView.setVisibility(View.INVISIBLE);
			}

			owner.blinkVisible = !owner.blinkVisible;
		}
	}
}
