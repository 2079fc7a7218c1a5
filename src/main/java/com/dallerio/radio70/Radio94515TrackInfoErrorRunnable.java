/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched. The
 * track info dialog is not opened.
 */
package com.dallerio.radio70;

import android.widget.Toast;

final class Radio94515TrackInfoErrorRunnable implements Runnable {
    final Radio94515 radio;

    Radio94515TrackInfoErrorRunnable(Radio94515 parent) {
        this.radio = parent;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio94515.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
