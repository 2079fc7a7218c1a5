/*
 * Runnable that closes dialog 3, clears the pending item and task, and opens dialog 2 showing only
 * one AudioItem's title and description.
 */
package com.dallerio.radio70;

final class Radio94517ShowTrackInfoTask implements Runnable {
    final Radio94517 radio;
    final AudioItem item;

    Radio94517ShowTrackInfoTask(Radio94517 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTask = null;
        // Artist, album, year and stream details are blanked so values left from an earlier track
        // do not show.
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
