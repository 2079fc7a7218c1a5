package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94518ClearFlagOnClickListener implements DialogInterface.OnClickListener {
    final Radio94518 radio;

    Radio94518ClearFlagOnClickListener(Radio94518 radio94518) {
        this.radio = radio94518;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.radio.showingTrackInfo = false;
    }
}
