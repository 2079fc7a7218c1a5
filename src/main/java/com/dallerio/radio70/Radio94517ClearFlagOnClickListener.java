/*
 * Clears showingTrackInfo on its Radio94517 when any dialog button is clicked.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94517ClearFlagOnClickListener implements DialogInterface.OnClickListener {
    final Radio94517 radio;

    Radio94517ClearFlagOnClickListener(Radio94517 parent) {
        this.radio = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every button has the same effect.
        this.radio.showingTrackInfo = false;
    }
}
