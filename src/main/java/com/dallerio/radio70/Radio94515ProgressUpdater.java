package com.dallerio.radio70;

/**
 * Updates the seek bar and time label from the audio service. It reposts itself every second while
 * playing.
 */
final class Radio94515ProgressUpdater implements Runnable {
    final Radio94515 radio;

    Radio94515ProgressUpdater(Radio94515 parent) {
        this.radio = parent;
    }

    @Override
    public final void run() {
        if(this.radio.audioService != null) {
            int position = this.radio.audioService.getPosition();
            // -1 means no position is known; the label then shows "0:00".
            if(this.radio.seekBar != null) {
                this.radio.seekBar.setProgress(position);
            }
            if(position != -1) {
                this.radio.setCurrentTimeText(TimeFormat.format(position));
            } else {
                this.radio.setCurrentTimeText("0:00");
            }

            // Reposting stops once playback stops. Posted through the seek bar when it exists,
            // otherwise through currentTimeView.
            if(this.radio.audioService.isPlaying()) {
                if(this.radio.seekBar != null) {
                    this.radio.seekBar.postDelayed(this.radio.progressUpdater, 1000L);
                } else {
                    this.radio.currentTimeView.postDelayed(this.radio.progressUpdater, 1000L);
                }
            }
        }
    }
}
