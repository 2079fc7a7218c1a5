/*
 * When run, closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving
 * the track info fields untouched.
 */
package com.dallerio.radio70;

import android.widget.Toast;

final class Radio94518ShowTrackErrorTask implements Runnable {
    final Radio94518 radio;

    Radio94518ShowTrackErrorTask(Radio94518 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is closed before the toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
