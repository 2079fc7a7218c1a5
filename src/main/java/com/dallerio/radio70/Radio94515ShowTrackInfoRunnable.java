package com.dallerio.radio70;

/**
 * Shows dialog 2 with only the title and description, for a track whose file could not be read.
 * Every other field is blanked.
 */
final class Radio94515ShowTrackInfoRunnable implements Runnable {
    final Radio94515 radio;
    final AudioItem track;

    Radio94515ShowTrackInfoRunnable(Radio94515 parent, AudioItem item) {
        this.radio = parent;
        this.track = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio94515.DIALOG_GETTING_TRACK_INFO);
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.track.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio94515.DIALOG_TRACK_INFO);
    }
}
