/*
 * Clears the activity's showingTrackInfo flag on any button click of its dialog, whatever the
 * value of which.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94523DialogClickListener implements DialogInterface.OnClickListener {

    final Radio94523 activity;

    Radio94523DialogClickListener(Radio94523 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }

}
