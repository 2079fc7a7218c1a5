package com.dallerio.radio70;

import android.content.DialogInterface;

/**
 * Cancel (back key) of the track info dialog (2).
 */
final class Radio94525TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Radio94525 activity;

    Radio94525TrackInfoCancelListener(Radio94525 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag is cleared on cancel as well as on a button click.
        activity.showingTrackInfo = false;
    }

}
