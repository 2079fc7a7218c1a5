/*
 * On cancel, clears the station's showingTrackInfo flag, which the load listeners set to true just
 * before calling showDialog(2).
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94519DialogCancelListener implements DialogInterface.OnCancelListener
{
    final Radio94519 station;

    Radio94519DialogCancelListener(Radio94519 station)
    {
        this.station = station;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        station.showingTrackInfo = false;
    }
}
