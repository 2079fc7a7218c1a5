package com.dallerio.radio70;

import android.content.DialogInterface;

final class DialogClickListenerA implements DialogInterface.OnClickListener {

    final Radio94524 activity;

    DialogClickListenerA(Radio94524 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag, and which is ignored.
        activity.showingTrackInfo = false;
    }

}
