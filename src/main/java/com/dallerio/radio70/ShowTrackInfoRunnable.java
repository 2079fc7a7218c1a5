package com.dallerio.radio70;

/**
 * Shows dialog 2 with only the title and description. Every other field is blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio94516 radio;
    final AudioItem track;

    ShowTrackInfoRunnable(Radio94516 parent, AudioItem item) {
        this.radio = parent;
        this.track = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio94516.access$4200(this.radio);
        // Unlike the listeners, this call comes before the fields are set.
        Radio94516.access$5000(this.radio);
        String text = this.track.getTitle();
        this.radio.trackInfoTitle = text;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        text = this.track.getDescription();
        this.radio.trackInfoExtra = text;
        Radio94516.access$4600(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
