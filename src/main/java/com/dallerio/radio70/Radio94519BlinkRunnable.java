/*
 * Uses blinkVisible as the phase: each run shows or hides the elapsed-time view, then flips the
 * phase, so repeated runs make the view blink.
 */
package com.dallerio.radio70;

import android.view.View;

final class Radio94519BlinkRunnable implements Runnable
{
    final Radio94519 station;

    Radio94519BlinkRunnable(Radio94519 station)
    {
        this.station = station;
    }

    @Override
    public final void run()
    {
        // With no view, the phase is not flipped either.
        if (station.timeCurrentView != null)
        {
            if (station.blinkVisible)
            {
                station.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else
            {
                station.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            station.blinkVisible = !station.blinkVisible;
        }
    }
}
