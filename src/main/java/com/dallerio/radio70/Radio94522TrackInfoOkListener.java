package com.dallerio.radio70;

import android.content.DialogInterface;

/** Listener to clear the track info flag on OK. */
final class Radio94522TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Radio94522 owner;

	Radio94522TrackInfoOkListener(final Radio94522 radio94522) {
		owner = radio94522;
	}

	/**
	 * Any button clears the flag; which is ignored.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		owner.showingTrackInfo = false;
	}
}
