/*
 * Any button click on the attached dialog clears showingTrackInfo, whichever button it was, and
 * changes no other state.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94518ClearFlagOnClickListener implements DialogInterface.OnClickListener {
    final Radio94518 radio;

    Radio94518ClearFlagOnClickListener(Radio94518 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.radio.showingTrackInfo = false;
    }
}
