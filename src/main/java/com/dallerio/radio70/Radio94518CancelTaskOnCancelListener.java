package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94518CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio94518 radio;

    Radio94518CancelTaskOnCancelListener(Radio94518 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no task nothing happens, not even removeDialog(3). cancel(true) may interrupt a
        // running worker; trackInfoTask and pendingTrackItem are then cleared.
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.trackInfoTask = null;
            this.radio.pendingTrackItem = null;
            this.radio.removeDialog(3);
        }
    }
}
