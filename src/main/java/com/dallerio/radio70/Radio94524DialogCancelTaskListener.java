package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94524DialogCancelTaskListener implements DialogInterface.OnCancelListener {

    final Radio94524 activity;

    Radio94524DialogCancelTaskListener(Radio94524 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // If there is a pending task, cancel it and remove the dialog.
        if (activity.trackInfoTask != null) {

            // cancel(true) may interrupt the running background thread.
            activity.trackInfoTask.cancel(true);

            activity.trackInfoTask = null;

            activity.trackInfoItem = null;

            activity.removeDialog(3);
        }

    }

}
