package com.dallerio.radio70;

import android.widget.ScrollView;

/** Scroll the given view to the y position previously stored. */
final class Radio94521TrackInfoScroller implements Runnable {

	final Radio94521 owner;
	final ScrollView scrollView;

	Radio94521TrackInfoScroller(final Radio94521 radio94521,
			final ScrollView sView) {
		owner = radio94521;
		scrollView = sView;
	}

	/**
	 * Only the stored vertical offset is restored; x is always reset to 0.
	 */
	@Override
	public final void run() {
		scrollView.scrollTo(0, owner.trackInfoScrollY);
	}
}
