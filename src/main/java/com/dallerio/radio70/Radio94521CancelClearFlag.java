package com.dallerio.radio70;

import android.content.DialogInterface;

/** Listener to clear the track info flag on cancel. */
final class Radio94521CancelClearFlag implements DialogInterface.OnCancelListener {

	final Radio94521 owner;

	Radio94521CancelClearFlag(final Radio94521 radio94521) {
		owner = radio94521;
	}

	/**
	 * Cancelling the dialog does not call the click listener, so the flag is cleared here too.
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		owner.showingTrackInfo = false;
	}
}
