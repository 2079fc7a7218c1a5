package com.dallerio.radio70;

import android.content.DialogInterface;

/**
 * OK button of the track info dialog (2).
 */
final class Radio94525TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Radio94525 activity;

    Radio94525TrackInfoOkListener(Radio94525 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag, and which is ignored.
        activity.showingTrackInfo = false;
    }

}
