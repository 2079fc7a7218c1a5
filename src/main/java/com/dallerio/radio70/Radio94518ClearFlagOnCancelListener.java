/*
 * Cancelling the dialog this listener is attached to clears the activity's showingTrackInfo flag
 * and resets nothing else.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94518ClearFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio94518 radio;

    Radio94518ClearFlagOnCancelListener(Radio94518 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
