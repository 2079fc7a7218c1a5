/*
 * Closes managed dialog 3 of the owning activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dallerio.radio70;

import android.widget.Toast;

/** Display an info message on the UI thread. */
final class Radio94521UnableToGetInfoRunnable implements Runnable {

	final Radio94521 owner;

	Radio94521UnableToGetInfoRunnable(final Radio94521 radio94521) {
		owner = radio94521;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
