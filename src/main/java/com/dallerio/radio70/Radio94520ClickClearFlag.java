package com.dallerio.radio70;

import android.content.DialogInterface;

/** Listener to clear the track info flag on OK. */
final class Radio94520ClickClearFlag implements DialogInterface.OnClickListener {

	final Radio94520 owner;
	
	Radio94520ClickClearFlag(final Radio94520 radio94520) {
		owner = radio94520;
	}

	/**
	 * Any button clears the flag; which is ignored.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		owner.showingTrackInfo = false;
	}
}
