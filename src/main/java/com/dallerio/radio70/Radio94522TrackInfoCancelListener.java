package com.dallerio.radio70;

import android.content.DialogInterface;

/** Listener to clear the track info flag on cancel. */
final class Radio94522TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Radio94522 owner;

	Radio94522TrackInfoCancelListener(final Radio94522 radio94522) {
		owner = radio94522;
	}

	/**
	 * Cancelling the dialog does not call the click listener, so the flag is cleared here too.
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		owner.showingTrackInfo = false;
	}
}
