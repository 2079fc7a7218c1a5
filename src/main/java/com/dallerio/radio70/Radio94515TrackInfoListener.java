/*
 * Completes a track info request. All of the activity's trackInfo fields are overwritten, the
 * request state is cleared, and the scroll offset is reset to the top before the dialog opens.
 */
package com.dallerio.radio70;

/**
 * Fills the track info fields of Radio94515 from a TrackInfo lookup, then opens dialog 2.
 */
final class Radio94515TrackInfoListener implements TrackInfoCallback {
    final Radio94515 radio;
    final AudioItem track;

    Radio94515TrackInfoListener(Radio94515 parent, AudioItem item) {
        this.radio = parent;
        this.track = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.radio.removeDialog(Radio94515.DIALOG_GETTING_TRACK_INFO);
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.track.getTitle();
        // A null result blanks artist, album and year. Title and description always come from the
        // track itself.
        if(info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // This path has no stream statistics, so the Shoutcast text is blanked.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // Once trackInfoTask is cleared, a later cancel of the progress dialog does nothing.
        this.radio.trackInfoTask = null;
        this.radio.showDialog(Radio94515.DIALOG_TRACK_INFO);
    }
}
