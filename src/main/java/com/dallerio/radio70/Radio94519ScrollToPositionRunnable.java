/*
 * When run, scrolls the given view to the station's trackInfoScrollY, which every track-info
 * listener resets to 0 before opening dialog 2.
 */
package com.dallerio.radio70;

import android.widget.ScrollView;

final class Radio94519ScrollToPositionRunnable implements Runnable
{
    final Radio94519 station;
    final ScrollView scrollView;

    Radio94519ScrollToPositionRunnable(Radio94519 station, ScrollView scrollView)
    {
        this.station = station;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        // Restores the saved vertical offset; x is always 0.
        scrollView.scrollTo(0, station.trackInfoScrollY);
    }
}
