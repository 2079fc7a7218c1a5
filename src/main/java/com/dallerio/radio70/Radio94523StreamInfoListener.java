package com.dallerio.radio70;

final class Radio94523StreamInfoListener implements StationStatisticsListener {

    final Radio94523 radio;

    final AudioItem item;

    Radio94523StreamInfoListener(Radio94523 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fills the track-info fields from the live stream's statistics and shows dialog 2 after
     * removing dialog 3.
     */
    @Override
    public void onMetadataReceived(StationStatistics metadata) {
        radio.removeDialog(3);

        radio.trackInfoItem = null;

        // Only null or the shared empty() instance means the statistics could not be read.
        if (metadata == null || metadata == StationStatistics.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            final String newline = System.getProperty("line.separator");

            // A song title goes below the item title after a blank line.
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            // Any non-zero status reads as online.
            radio.trackInfoShoutcast = (metadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline))
                    + newline
                    + radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
                    + newline
                    + radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
                    + newline
                    + radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
                    + newline
                    + radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }

        // This path never sets artist, album or year, so values left from an earlier track are
        // cleared.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();

        // A new dialog starts at the top of its description.
        radio.trackInfoScrollY = 0;

        // The dialog cancel and click listeners set this back to false.
        radio.showingTrackInfo = true;

        radio.trackInfoTask = null;

        radio.showDialog(2);
    }

}
