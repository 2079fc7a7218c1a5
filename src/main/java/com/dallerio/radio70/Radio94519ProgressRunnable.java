/*
 * Refreshes the playback position once and, while the service reports playing, posts
 * station.positionUpdater again one second later, so the updates stop once playback stops. A
 * position of -1 shows "0:00"; other positions go through TimeFormat. Nothing happens without a
 * bound service.
 */
package com.dallerio.radio70;

final class Radio94519ProgressRunnable implements Runnable
{
    final Radio94519 station;

    Radio94519ProgressRunnable(Radio94519 station)
    {
        this.station = station;
    }

    @Override
    public final void run()
    {
        if (station.audioService != null)
        {
            if (station.seekBar != null)
            {
                int progress = station.audioService.getPosition();
                if (progress != -1)
                {
                    station.seekBar.setProgress(progress);
                    station.setCurrentTime(TimeFormat.format(progress));
                }
                else
                {
                    // The seek bar still receives -1; only the text is replaced.
                    station.seekBar.setProgress(progress);
                    station.setCurrentTime("0:00");
                }

                if (station.audioService.isPlaying())
                {
                    // Posting on a view queues the next run on the UI thread; without a seek bar,
                    // timeCurrentView is used instead.
                    station.seekBar.postDelayed(station.positionUpdater, 1000L);
                }
            }
            else
            {
                // Without a seek bar, only the time text is updated.
                int progress = station.audioService.getPosition();
                if (progress != -1)
                {
                    station.setCurrentTime(TimeFormat.format(progress));
                }
                else
                {
                    station.setCurrentTime("0:00");
                }

                if (station.audioService.isPlaying())
                {
                    station.timeCurrentView.postDelayed(station.positionUpdater, 1000L);
                }
            }
        }
    }
}
