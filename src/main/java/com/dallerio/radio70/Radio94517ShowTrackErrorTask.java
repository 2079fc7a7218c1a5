/*
 * Runnable that removes dialog 3 from its Radio94517 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.dallerio.radio70;

import android.widget.Toast;

final class Radio94517ShowTrackErrorTask implements Runnable {
    final Radio94517 radio;

    Radio94517ShowTrackErrorTask(Radio94517 parent) {
        this.radio = parent;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
