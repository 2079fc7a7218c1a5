/*
 * Shows the service's playback position on the seek bar and the time label, with -1 from
 * getPosition shown as 0:00. While the service is playing, it posts radio.positionUpdater again
 * after 1000 ms, so the updates end once playback stops or pauses.
 */
package com.dallerio.radio70;

final class Radio94516ProgressUpdateRunnable implements Runnable {
    final Radio94516 radio;

    Radio94516ProgressUpdateRunnable(Radio94516 parent) {
        this.radio = parent;
    }

    @Override
    public final void run() {
        if(this.radio.audioService != null) {
            if(this.radio.seekBar != null) {
                int position = this.radio.audioService.getPosition();
                if(position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setCurrentTime(TimeFormat.format(position));
                } else {
                    // A position of -1 goes to SeekBar.setProgress, which clamps it to the bar's
                    // minimum.
                    this.radio.seekBar.setProgress(position);
                    this.radio.setCurrentTime("0:00");
                }

                if(this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000L);
                }
            } else {
                int position = this.radio.audioService.getPosition();
                if(position != -1) {
                    this.radio.setCurrentTime(TimeFormat.format(position));
                } else {
                    this.radio.setCurrentTime("0:00");
                }

                if(this.radio.audioService.isPlaying()) {
                    this.radio.currentTimeView.postDelayed(this.radio.positionUpdater, 1000L);
                }
            }
        }

    }
}
