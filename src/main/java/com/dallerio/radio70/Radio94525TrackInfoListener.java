package com.dallerio.radio70;

final class Radio94525TrackInfoListener implements TrackInfoCallback {

    final Radio94525 radio;

    final AudioItem item;

    Radio94525TrackInfoListener(Radio94525 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with the artist, album and year from trackInfo. A null result leaves them
     * blank instead of failing.
     */
    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(Radio94525.DIALOG_GET_TRACK_INFO);

        radio.pendingItem = null;

        radio.trackInfoTitle = item.getTitle();

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // This path carries no stream data, so the stream text is always cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        // A new dialog starts at the top of its description.
        radio.scrollPosition = 0;

        // The dialog cancel and click listeners reset this to false.
        radio.showingTrackInfo = true;

        radio.trackInfoTask = null;

        radio.showDialog(Radio94525.DIALOG_TRACK_INFO);
    }

}
