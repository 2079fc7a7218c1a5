/*
 * Resets the station's showingTrackInfo flag on a dialog button click, pairing with
 * Radio94519DialogCancelListener, which resets it on cancel.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94519DialogClickListener implements DialogInterface.OnClickListener
{
    final Radio94519 station;

    Radio94519DialogClickListener(Radio94519 station)
    {
        this.station = station;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Any button clears the flag; which is ignored.
        station.showingTrackInfo = false;
    }
}
