package com.dallerio.radio70;

/**
 * Fills the track info fields of Radio94515 from stream metadata, then opens dialog 2.
 */
final class Radio94515LiveTrackInfoListener implements StationStatisticsListener {
    final Radio94515 radio;
    final AudioItem track;

    Radio94515LiveTrackInfoListener(Radio94515 parent, AudioItem item) {
        this.radio = parent;
        this.track = item;
    }

    @Override
    public final void onMetadataReceived(StationStatistics metadata) {
        // Dialog 3 is removed first, so it never overlaps dialog 2.
        this.radio.removeDialog(Radio94515.DIALOG_GETTING_TRACK_INFO);
        this.radio.pendingTrackItem = null;
        // A result equal by reference to StationStatistics.empty() is treated the same as null: it
        // shows just the track title.
        if(metadata != null && metadata != StationStatistics.empty()) {
            String separator = System.getProperty("line.separator");
            // The song title goes below the track title after one blank line.
            if(metadata.getSongTitle().length() > 0) {
                this.radio.trackInfoTitle = this.track.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.track.getTitle();
            }

            // Any nonzero stream status counts as online.
            String status;
            if(metadata.getStatus() != 0) {
                status = this.radio.getString(R.string.metadata_status_online);
            } else {
                status = this.radio.getString(R.string.metadata_status_offline);
            }

            String currentListeners = this.radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners());
            String peakListeners = this.radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners());
            String maxListeners = this.radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners());
            String bitrate = this.radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
            this.radio.trackInfoShoutcast = status + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitrate;
        } else {
            this.radio.trackInfoTitle = this.track.getTitle();
            this.radio.trackInfoShoutcast = "";
        }

        // The metadata has no artist, album or year, so these are blanked to clear values from an
        // earlier track.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.track.getDescription();
        this.radio.trackInfoScrollY = 0;
        // All fields are set before the track-info dialog is shown, so it reads the complete set.
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoTask = null;
        this.radio.showDialog(Radio94515.DIALOG_TRACK_INFO);
    }
}
