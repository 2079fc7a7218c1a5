package com.dallerio.radio70;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog's button is pressed. The cancel path has its
 * own listener.
 */
final class Radio94515TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Radio94515 radio;

    Radio94515TrackInfoOkListener(Radio94515 parent) {
        this.radio = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
