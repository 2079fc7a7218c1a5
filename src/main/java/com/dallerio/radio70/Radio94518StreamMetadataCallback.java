package com.dallerio.radio70;

final class Radio94518StreamMetadataCallback implements StationStatisticsListener {
    final AudioItem item;
    final Radio94518 radio;

    Radio94518StreamMetadataCallback(Radio94518 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Callback for one track-info request.
     */
    @Override
    public final void onMetadataReceived(StationStatistics metadata) {
        // The request is closed before the result is read: dialog 3 is removed and
        // pendingTrackItem is cleared.
        this.radio.removeDialog(3);
        this.radio.pendingTrackItem = null;
        // Null, or the shared empty instance (compared by identity), counts as no data. That case
        // gives only the item title and an empty statistics text.
        if (metadata != null && metadata != StationStatistics.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Jazz" and song "Blue" give "Jazz", two line separators, then
            // "Blue", which leaves a blank line between them.
            if (metadata.getSongTitle().length() > 0) {
                this.radio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online. The listener counts
            // and bitrate fill resource format strings joined by the line separator.
            this.radio.trackInfoShoutcast = (metadata.getStatus() != 0 ? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline)) + lineSeparator + this.radio.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())) + lineSeparator + this.radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())) + lineSeparator + this.radio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())) + lineSeparator + this.radio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()));
        } else {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so values from an earlier item never carry
        // over.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // The view opens at the top. trackInfoTask is cleared before showDialog(2), matching what
        // the cancel listener clears.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoTask = null;
        this.radio.showDialog(2);
    }
}
