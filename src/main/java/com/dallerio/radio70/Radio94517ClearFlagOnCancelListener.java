package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94517ClearFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Radio94517 radio;

    Radio94517ClearFlagOnCancelListener(Radio94517 radio94517) {
        this.radio = radio94517;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
