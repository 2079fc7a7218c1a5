package com.dallerio.radio70;

import android.content.DialogInterface;

/** Listener to clear the track info flag on cancel. */
final class Radio94520CancelClearFlag implements DialogInterface.OnCancelListener {

	final Radio94520 owner;

	Radio94520CancelClearFlag(final Radio94520 radio94520) {
		owner = radio94520;
	}

	/**
	 * Cancelling the dialog does not call the click listener, so the flag is cleared here too.
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		owner.showingTrackInfo = false;
	}
}
