/*
 * Clears showingTrackInfo when its dialog is cancelled, for example by the back key.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94516DismissCancelListener implements DialogInterface.OnCancelListener {
    final Radio94516 radio;

    Radio94516DismissCancelListener(Radio94516 parent) {
        this.radio = parent;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.radio.showingTrackInfo = false;
    }
}
