package com.dallerio.radio70;

import android.content.DialogInterface;

final class ClearFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio94517 radio;

    ClearFlagOnCancelListener(Radio94517 radio94517) {
        this.radio = radio94517;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
