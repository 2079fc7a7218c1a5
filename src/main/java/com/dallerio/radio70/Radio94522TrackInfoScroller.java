package com.dallerio.radio70;

import android.widget.ScrollView;

/** Scroll the given view to the y position previously stored. */
final class Radio94522TrackInfoScroller implements Runnable {

	final Radio94522 owner;
	final ScrollView scrollView;

	Radio94522TrackInfoScroller(final Radio94522 radio94522, final ScrollView sView) {
		owner = radio94522;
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
