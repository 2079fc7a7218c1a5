/*
 * When run, closes dialog 3, clears the pending request, fills the track info fields from the item
 * alone and opens dialog 2 to show them.
 */
package com.dallerio.radio70;

final class Radio94518ShowTrackInfoTask implements Runnable {
    final Radio94518 radio;
    final AudioItem item;

    Radio94518ShowTrackInfoTask(Radio94518 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        // Only the item is used, so artist, album, year and shoutcast text are blanked.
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
