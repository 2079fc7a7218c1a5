/*
 * Copies the audio service's position into the seek bar and the elapsed-time text. While the
 * service reports playing, it posts radio.positionUpdater again with a one-second delay, so
 * updates repeat until playback ends.
 */
package com.dallerio.radio70;

final class Radio94518ProgressUpdateTask implements Runnable {
    final Radio94518 radio;

    Radio94518ProgressUpdateTask(Radio94518 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (this.radio.audioService != null) {
            if (this.radio.seekBar != null) {
                int position = this.radio.audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time, but the seek bar is
                // still given -1.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setCurrentTime(TimeFormat.format(position));
                } else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setCurrentTime("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000L);
                }
            } else {
                int position = this.radio.audioService.getPosition();
                if (position != -1) {
                    this.radio.setCurrentTime(TimeFormat.format(position));
                } else {
                    this.radio.setCurrentTime("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.timeCurrentView.postDelayed(this.radio.positionUpdater, 1000L);
                }
            }
        }
    }
}
