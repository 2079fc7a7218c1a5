/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94523DialogCancelListener implements DialogInterface.OnCancelListener {

    final Radio94523 activity;

    Radio94523DialogCancelListener(Radio94523 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

}
