/*
 * Shows the service's current playback position in the time text, and in the seek bar when there
 * is one. While the service is playing, it reposts activity.positionUpdater one second later, so
 * updates repeat until playback stops. A position of -1 shows 0:00. While audioService is null,
 * nothing is updated or rescheduled.
 */
package com.dallerio.radio70;

final class Radio94525PlaybackProgressTask implements Runnable {

    final Radio94525 activity;

    Radio94525PlaybackProgressTask(Radio94525 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        if (activity.audioService != null) {

            if (activity.seekBar != null) {

                int position = activity.audioService.getPosition();

                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormat.format(position));
                } else {
                    // The seek bar still receives -1 here; only the text is replaced with 0:00.
                    activity.seekBar.setProgress(position);
                    activity.setTimeText("0:00");
                }

                // Run again in one second while playing.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000);
                }

            } else {

                final int position = activity.audioService.getPosition();

                if (position != -1) {
                    activity.setTimeText(TimeFormat.format(position));
                } else {
                    activity.setTimeText("0:00");
                }

                // Run again in one second while playing.
                if (activity.audioService.isPlaying()) {
                    // Without a seek bar, timeCurrent serves as the view that schedules the next
                    // run.
                    activity.timeCurrent.postDelayed(activity.positionUpdater, 1000);
                }

            }

        }

    }

}
