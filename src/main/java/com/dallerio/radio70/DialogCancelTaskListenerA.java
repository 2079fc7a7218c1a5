package com.dallerio.radio70;

import android.content.DialogInterface;

final class DialogCancelTaskListenerA implements DialogInterface.OnCancelListener {

    final Radio94524 activity;

    DialogCancelTaskListenerA(Radio94524 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // If there is a pending task, cancel it and remove the dialog.
        if (activity.pendingTask != null) {

            // cancel(true) may interrupt the running background thread. pendingTask itself is not
            // cleared here.
            activity.pendingTask.cancel(true);

            Radio94524.access$5000(activity);

            Radio94524.access$4200(activity);

            activity.removeDialog(3);
        }

    }

}
