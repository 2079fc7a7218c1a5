package com.dallerio.radio70;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio94517 radio;

    CancelTaskOnCancelListener(Radio94517 radio94517) {
        this.radio = radio94517;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // With no task nothing happens, not even removeDialog(3). cancel(true) may interrupt a
        // running worker, and trackInfoTask itself stays set.
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            Radio94517.access$5000(this.radio);
            this.radio.stopBufferingAnimation();
            this.radio.removeDialog(3);
        }
    }
}
