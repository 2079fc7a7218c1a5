/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dallerio.radio70;

import android.widget.Toast;

final class Radio94520TrackInfoErrorRunnable implements Runnable
{
    final Radio94520 station;

    Radio94520TrackInfoErrorRunnable(Radio94520 station)
    {
        this.station = station;
    }

    @Override
    public final void run()
    {
        // removeDialog discards the dialog, so a later request creates it again.
        station.removeDialog(Radio94520.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
