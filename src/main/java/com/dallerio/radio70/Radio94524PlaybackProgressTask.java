package com.dallerio.radio70;

final class Radio94524PlaybackProgressTask implements Runnable {

    final Radio94524 activity;

    Radio94524PlaybackProgressTask(Radio94524 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        if (activity.audioService != null) {

            // With a seek bar, the repost goes on it. Otherwise it goes on currentTimeView.
            if (activity.seekBar != null) {

                // Fetch current playback position.
                int position = activity.audioService.getPosition();

                // If position is valid, update seekbar and time display.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormat.format(position));
                } else {
                    // If position is invalid, set default values.
                    activity.seekBar.setProgress(position);
                    // -1 means there is no position. ProgressBar clamps the -1 set above to 0,
                    // which matches "0:00".
                    activity.setTimeText("0:00");
                }

                // Continue updating position every second if playing.
                if (activity.audioService.isPlaying()) {
                    // Reposting ends once playback stops or pauses, so progressRunnable has to be
                    // posted again to resume.
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                }

            } else {

                // Fetch current playback position.
                final int position = activity.audioService.getPosition();

                // If position is valid, update time display.
                if (position != -1) {
                    activity.setTimeText(TimeFormat.format(position));
                } else {
                    activity.setTimeText("0:00");
                }

                // Continue updating position every second if playing.
                if (activity.audioService.isPlaying()) {
                    // currentTimeView is assumed non-null in this branch.
                    activity.currentTimeView.postDelayed(activity.progressRunnable, 1000);
                }

            }

        }

    }

}
