package com.dallerio.radio70;

import android.content.DialogInterface;

final class ClearFlagOnCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Radio94518 radio;

    ClearFlagOnCancelListenerAlt(Radio94518 radio94518) {
        this.radio = radio94518;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
