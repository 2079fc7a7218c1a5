/*
 * Fills the Radio94523 activity's shared track-info fields from a loaded TrackInfo and the item,
 * then swaps dialog 3 for dialog 2.
 */
package com.dallerio.radio70;

final class Radio94523TrackInfoListener implements TrackInfoCallback {

    final Radio94523 radio;

    final AudioItem item;

    Radio94523TrackInfoListener(Radio94523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.getTitle();

        // A null TrackInfo blanks artist, album and year, so values left over from an earlier item
        // never show.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Stream statistics come only from the statistics listener, so they are blanked here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        // A new dialog starts at the top of its description.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        radio.trackInfoTask = null;

        radio.showDialog(2);
    }

}
