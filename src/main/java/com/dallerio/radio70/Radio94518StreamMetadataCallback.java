package com.dallerio.radio70;

final class Radio94518StreamMetadataCallback implements MetadataListener2 {
    final AudioItem item;
    final Radio94518 radio;

    Radio94518StreamMetadataCallback(Radio94518 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata2 streamMetadata2) {
        this.radio.removeDialog(3);
        this.radio.pendingTrackItem = null;
        // empty() is compared by reference, so only that exact instance counts as no metadata.
        if (streamMetadata2 != null && streamMetadata2 != StreamMetadata2.empty()) {
            String property = System.getProperty("line.separator");
            if (streamMetadata2.getSongTitle().length() > 0) {
                // Example: title "Radio A" and song "Tune" give "Radio A", then a blank line, then
                // "Tune".
                this.radio.trackInfoTitle = this.item.getTitle() + property + property + streamMetadata2.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // A nonzero status reads as online. After it comes one line each for current and
            // unique listeners, peak, max and bitrate.
            this.radio.trackInfoShoutcast = (streamMetadata2.getStatus() != 0 ? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline)) + property + this.radio.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata2.getCurrentListeners()), Integer.valueOf(streamMetadata2.getUniqueListeners())) + property + this.radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata2.getPeakListeners())) + property + this.radio.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata2.getMaxListeners())) + property + this.radio.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata2.getBitrate()));
        } else {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        }
        // Stream metadata carries no artist, album or year, so these are cleared.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoTask = null;
        this.radio.showDialog(2);
    }
}
