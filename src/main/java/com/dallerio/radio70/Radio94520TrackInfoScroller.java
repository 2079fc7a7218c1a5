package com.dallerio.radio70;

import android.widget.ScrollView;

/** Scroll the given view to the y position previously stored. */
final class Radio94520TrackInfoScroller implements Runnable {

	final Radio94520 owner;
	final ScrollView scrollView;

	Radio94520TrackInfoScroller(final Radio94520 radio94520,
			final ScrollView sView) {
		owner = radio94520;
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
