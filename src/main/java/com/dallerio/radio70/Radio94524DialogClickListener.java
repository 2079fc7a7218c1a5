/*
 * Clears showingTrackInfo on any dialog button click; the which value is ignored, so every button
 * has the same effect.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94524DialogClickListener implements DialogInterface.OnClickListener {

    final Radio94524 activity;

    Radio94524DialogClickListener(Radio94524 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }

}
