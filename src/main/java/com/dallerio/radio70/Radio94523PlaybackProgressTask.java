package com.dallerio.radio70;

final class Radio94523PlaybackProgressTask implements Runnable {

    final Radio94523 activity;

    Radio94523PlaybackProgressTask(Radio94523 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        if (activity.audioService != null) {

            // Fetch current playback position; -1 means there is none.
            final int position = activity.audioService.getPosition();

            if (activity.seekBar != null) {
                // ProgressBar clamps -1 to 0, which matches "0:00".
                activity.seekBar.setProgress(position);
            }

            if (position != -1) {
                activity.setTimeText(TimeFormat.format(position));
            } else {
                activity.setTimeText("0:00");
            }

            // Continue updating position every second if playing. Reposting ends once playback
            // stops or pauses.
            if (activity.audioService.isPlaying()) {
                if (activity.seekBar != null) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
                } else if (activity.currentTimeView != null) {
                    activity.currentTimeView.postDelayed(activity.progressRunnable, 1000);
                }
            }

        }

    }

}
