/*
 * Clears the showingTrackInfo flag of its Radio94517 when its dialog is cancelled.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94517ClearFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio94517 radio;

    Radio94517ClearFlagOnCancelListener(Radio94517 parent) {
        this.radio = parent;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Only the flag changes; the dialog is not removed here.
        this.radio.showingTrackInfo = false;
    }
}
