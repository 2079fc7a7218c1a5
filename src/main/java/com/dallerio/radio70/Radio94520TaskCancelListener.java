package com.dallerio.radio70;

import android.content.DialogInterface;

/** Listener to stop the info task on cancel. */
final class Radio94520TaskCancelListener implements DialogInterface.OnCancelListener {

	final Radio94520 owner;

	Radio94520TaskCancelListener(final Radio94520 radio94520) {
		owner = radio94520;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Does nothing without a task. Otherwise it interrupts the task first, then clears the task
		// and the pending item and removes dialog 3.
		if (owner.trackInfoTask != null) {
			owner.trackInfoTask.cancel(true);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
			owner.removeDialog(Radio94520.DIALOG_GETTING_TRACK_INFO);
		}
	}
}
