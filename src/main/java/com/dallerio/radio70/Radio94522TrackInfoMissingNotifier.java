/*
 * Closes the owning activity's dialog 3 and shows a long toast saying that the track info could
 * not be obtained.
 */
package com.dallerio.radio70;

import android.widget.Toast;

/** Display an info message on the UI thread. */
final class Radio94522TrackInfoMissingNotifier implements Runnable {

	final Radio94522 owner;

	Radio94522TrackInfoMissingNotifier(final Radio94522 radio94522) {
		owner = radio94522;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
