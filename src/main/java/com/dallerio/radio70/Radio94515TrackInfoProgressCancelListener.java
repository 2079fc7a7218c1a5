/*
 * Cancelling the progress dialog cancels any running lookup and clears the request state.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94515TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Radio94515 radio;

    Radio94515TrackInfoProgressCancelListener(Radio94515 parent) {
        this.radio = parent;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Skipped once a result listener has nulled trackInfoTask.
        if(this.radio.trackInfoTask != null) {
            // true permits interrupting the task's worker thread.
            this.radio.trackInfoTask.cancel(true);
            this.radio.trackInfoTask = null;
            this.radio.pendingTrackItem = null;
            this.radio.removeDialog(Radio94515.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
