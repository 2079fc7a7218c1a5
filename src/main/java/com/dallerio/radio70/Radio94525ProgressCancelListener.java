package com.dallerio.radio70;

import android.content.DialogInterface;

/**
 * Cancel of the "getting track info" progress dialog (3): drops the running lookup.
 */
final class Radio94525ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Radio94525 activity;

    Radio94525ProgressCancelListener(Radio94525 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // If there is a running lookup, cancel it and remove the dialog.
        if (activity.trackInfoTask != null) {

            // A cancelled task delivers no result.
            activity.trackInfoTask.cancel(true);

            activity.trackInfoTask = null;

            activity.pendingItem = null;

            activity.removeDialog(Radio94525.DIALOG_GET_TRACK_INFO);
        }

    }

}
