/*
 * Fills the activity's track-info fields from the item alone, title and description, with artist,
 * album, year and station text left blank, then swaps dialog 3 for dialog 2. Clearing
 * trackInfoItem and trackInfoTask leaves no lookup marked as pending.
 */
package com.dallerio.radio70;

final class Radio94516ShowTrackInfoRunnable implements Runnable {
    final Radio94516 radio;
    final AudioItem track;

    Radio94516ShowTrackInfoRunnable(Radio94516 parent, AudioItem item) {
        this.radio = parent;
        this.track = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.track.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
