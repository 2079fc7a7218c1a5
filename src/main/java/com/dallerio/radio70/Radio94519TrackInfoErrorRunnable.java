/*
 * Handles a failed track-info lookup by removing the dialog the load listeners remove, then
 * showing a long toast instead of dialog 2.
 */
package com.dallerio.radio70;

import android.widget.Toast;

final class Radio94519TrackInfoErrorRunnable implements Runnable
{
    final Radio94519 station;

    Radio94519TrackInfoErrorRunnable(Radio94519 station)
    {
        this.station = station;
    }

    @Override
    public final void run()
    {
        // pendingTrackInfoItem and trackInfoTask are left set here.
        station.removeDialog(3);
        // Closes dialog id 3.
        Toast.makeText(station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
