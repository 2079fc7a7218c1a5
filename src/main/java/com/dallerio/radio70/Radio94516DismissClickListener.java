/*
 * Clears showingTrackInfo when any button of its dialog is clicked; which is not checked.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94516DismissClickListener implements DialogInterface.OnClickListener {
    final Radio94516 radio;

    Radio94516DismissClickListener(Radio94516 parent) {
        this.radio = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.radio.showingTrackInfo = false;
    }
}
