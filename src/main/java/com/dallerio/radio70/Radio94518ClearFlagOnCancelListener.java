package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94518ClearFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio94518 radio;

    Radio94518ClearFlagOnCancelListener(Radio94518 radio94518) {
        this.radio = radio94518;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
