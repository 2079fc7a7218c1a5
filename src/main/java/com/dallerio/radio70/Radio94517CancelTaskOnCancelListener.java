package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94517CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio94517 radio;

    Radio94517CancelTaskOnCancelListener(Radio94517 parent) {
        this.radio = parent;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task nothing happens, not even removeDialog(3). cancel(true) may interrupt a
        // running worker; the task and the pending item are then cleared.
        if (this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.trackInfoTask = null;
            this.radio.pendingTrackItem = null;
            this.radio.removeDialog(3);
        }
    }
}
