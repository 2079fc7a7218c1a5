/*
 * Cancelling the track info dialog clears showingTrackInfo, the flag set just before that dialog
 * is shown.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94515TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio94515 radio;

    Radio94515TrackInfoCancelListener(Radio94515 parent) {
        this.radio = parent;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
