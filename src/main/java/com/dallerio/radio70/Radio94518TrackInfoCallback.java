/*
 * Receives the looked-up track info for one item, closes dialog 3, fills the activity's track info
 * fields from the item and the result, then opens dialog 2.
 */
package com.dallerio.radio70;

final class Radio94518TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio94518 radio;

    Radio94518TrackInfoCallback(Radio94518 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // The text is composed before showDialog, so the dialog shows the new fields.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // With trackInfoTask cleared, Radio94518CancelTaskOnCancelListener finds no task and does
        // nothing.
        this.radio.trackInfoTask = null;
        this.radio.showDialog(2);
    }
}
