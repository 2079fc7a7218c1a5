/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94524DialogCancelListener implements DialogInterface.OnCancelListener {

    final Radio94524 activity;

    Radio94524DialogCancelListener(Radio94524 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

}
