package com.dallerio.radio70;

import android.content.DialogInterface;

/** Listener to stop the info task on cancel. */
final class Radio94521TaskCancelListener implements DialogInterface.OnCancelListener {

	final Radio94521 owner;

	Radio94521TaskCancelListener(final Radio94521 radio94521) {
		owner = radio94521;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Does nothing without a task. Otherwise it interrupts the task first, then clears the
		// task and the pending item and removes dialog 3.
		if (owner.trackInfoTask != null) {
			owner.trackInfoTask.cancel(true);
            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;
			owner.removeDialog(3);
		}
	}
}
