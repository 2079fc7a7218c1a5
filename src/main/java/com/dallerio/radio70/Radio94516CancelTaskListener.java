/*
 * When the dialog it listens to is cancelled, a running track-info task is cancelled with
 * interruption. The task and item are then forgotten and dialog 3 is removed. Nothing happens when
 * no task is set.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94516CancelTaskListener implements DialogInterface.OnCancelListener {
    final Radio94516 radio;

    Radio94516CancelTaskListener(Radio94516 parent) {
        this.radio = parent;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if(this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.trackInfoTask = null;
            this.radio.trackInfoItem = null;
            this.radio.removeDialog(3);
        }

    }
}
