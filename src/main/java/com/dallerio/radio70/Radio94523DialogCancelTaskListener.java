package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94523DialogCancelTaskListener implements DialogInterface.OnCancelListener {

    final Radio94523 activity;

    Radio94523DialogCancelTaskListener(Radio94523 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // If there is a pending task, cancel it and remove the dialog.
        if (activity.trackInfoTask != null) {

            // cancel(true) may interrupt the running background thread; a cancelled task
            // delivers no result.
            activity.trackInfoTask.cancel(true);

            activity.trackInfoTask = null;

            activity.trackInfoItem = null;

            activity.removeDialog(3);
        }

    }

}
