/*
 * Refreshes the elapsed-time display from the player's position. While the player is playing, it
 * schedules itself again one second later through progressUpdater, so the updates stop by
 * themselves once playback pauses or stops. With a seek bar, both the bar and the time text change
 * and the repost goes through the bar; without one, only the text changes and the repost goes
 * through timeCurrentView.
 */
package com.dallerio.radio70;

/**
 * Updates the seek bar and elapsed time from the player, reposting progressUpdater every
 * 1000 ms while playing.
 */
final class Radio94520ProgressRunnable implements Runnable
{
    final Radio94520 station;

    Radio94520ProgressRunnable(Radio94520 station)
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
                // A position of -1 is shown as 0:00, and setProgress(-1) leaves the bar at its
                // minimum because ProgressBar clamps to its range.
                if (progress != -1)
                {
                    station.seekBar.setProgress(progress);
                    station.setTimeText(TimeFormat.format(progress));
                }
                else
                {
                    station.seekBar.setProgress(progress);
                    station.setTimeText("0:00");
                }

                if (station.audioService.isPlaying())
                {
                    station.seekBar.postDelayed(station.progressUpdater, 1000L);
                }
            }
            else
            {
                // Without a seek bar, only the time text is updated.
                int progress = station.audioService.getPosition();
                if (progress != -1)
                {
                    station.setTimeText(TimeFormat.format(progress));
                }
                else
                {
                    station.setTimeText("0:00");
                }

                if (station.audioService.isPlaying())
                {
                    station.timeCurrentView.postDelayed(station.progressUpdater, 1000L);
                }
            }
        }
    }
}
