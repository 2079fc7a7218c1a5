/*
 * On cancel, stops any pending track-info lookup by cancelling the station's task, clearing it and
 * the pending item, and removing dialog 3; with no task, nothing happens.
 */
package com.dallerio.radio70;

import android.content.DialogInterface;

final class Radio94519LoadCancelListener implements DialogInterface.OnCancelListener
{
    final Radio94519 station;

    Radio94519LoadCancelListener(Radio94519 station)
    {
        this.station = station;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (station.trackInfoTask != null)
        {
            station.trackInfoTask.cancel(true);
            station.trackInfoTask = null;
            station.pendingTrackInfoItem = null;
            station.removeDialog(3);
        }
    }
}
