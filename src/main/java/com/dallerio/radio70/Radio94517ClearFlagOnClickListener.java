package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94517ClearFlagOnClickListener implements DialogInterface.OnClickListener {
    final Radio94517 radio;

    Radio94517ClearFlagOnClickListener(Radio94517 radio94517) {
        this.radio = radio94517;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.radio.showingTrackInfo = false;
    }
}
