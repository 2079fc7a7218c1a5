package com.dallerio.radio70;

import android.view.View;

/**
 * Finds the view an ad network places its ad in.
 */
final class ViewFinder {

	private ViewFinder() {
	}

	static View findView(View container, int id) {
		return container.findViewById(id);
	}
}
