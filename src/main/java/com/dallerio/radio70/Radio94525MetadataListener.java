/*
 * Takes station statistics for an item and fills the activity's track-info fields from the item
 * and the statistics. It then swaps the DIALOG_GET_TRACK_INFO dialog for DIALOG_TRACK_INFO. A null
 * or empty result keeps just the item title and blanks trackInfoShoutcast. Otherwise
 * trackInfoShoutcast gets a block of lines: status, current and unique listeners, peak, maximum,
 * and bitrate. Artist, album and year are always blanked.
 */
package com.dallerio.radio70;

final class Radio94525MetadataListener implements StationStatisticsListener {

    final Radio94525 radio;

    final AudioItem item;

    Radio94525MetadataListener(Radio94525 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadataReceived(StationStatistics metadata) {
        radio.removeDialog(Radio94525.DIALOG_GET_TRACK_INFO);

        radio.pendingItem = null;

        // The empty check compares by identity, so it matches only the very instance that
        // StationStatistics.empty() returns.
        if (metadata == null || metadata == StationStatistics.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            final String newline = System.getProperty("line.separator");

            final String shoutcastInfo;

            // A non-empty song title is added under the item title after a blank line. For
            // example, item "Station" and song "Tune" give "Station", two separators, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
                // A getStatus of 0 reads as offline and any other value as online. Each following
                // line is a formatted string resource filled from the statistics.
                shoutcastInfo = (metadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline))
                        + newline
                        + radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
                        + newline
                        + radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
                        + newline
                        + radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
                        + newline
                        + radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
            } else {
                // With no song title, the title is just the item's own, but the statistics block
                // is still built the same way.
                radio.trackInfoTitle = item.getTitle();
                shoutcastInfo = (metadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline))
                        + newline
                        + radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
                        + newline
                        + radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
                        + newline
                        + radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
                        + newline
                        + radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
            }

            radio.trackInfoShoutcast = shoutcastInfo;

        }

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();

        radio.scrollPosition = 0;

        radio.showingTrackInfo = true;

        // Clearing trackInfoTask and pendingItem before showing the dialog leaves no request
        // recorded once its result has arrived.
        radio.trackInfoTask = null;

        radio.showDialog(Radio94525.DIALOG_TRACK_INFO);
    }

}
