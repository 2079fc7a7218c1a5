package com.dallerio.radio70;

import android.content.DialogInterface;

/** Listener to clear the track info flag on OK. */
final class Radio94521ClickClearFlag implements DialogInterface.OnClickListener {

	final Radio94521 owner;
	
	Radio94521ClickClearFlag(final Radio94521 radio94521) {
		owner = radio94521;
	}

	/**
	 * Any button clears the flag; which is ignored.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		owner.showingTrackInfo = false;
	}
}
