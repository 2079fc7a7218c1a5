/*
 * Builds the track-info text for Radio94520 from station statistics and opens DIALOG_TRACK_INFO
 * after closing DIALOG_GETTING_TRACK_INFO and clearing trackInfoItem. The title and a five-line
 * status block come from the statistics, artist, album and year are emptied, and the description
 * comes from the track. Every field, showingTrackInfo and the cleared task are set before
 * showDialog is called.
 */
package com.dallerio.radio70;

final class Radio94520MetadataLoadListener implements StationStatisticsListener
{
    final Radio94520 station;
    final AudioItem track;

    Radio94520MetadataLoadListener(Radio94520 station, AudioItem currentTrack)
    {
        this.station = station;
        this.track = currentTrack;
    }

    @Override
    public final void onMetadataReceived(StationStatistics info)
    {
        station.removeDialog(Radio94520.DIALOG_GETTING_TRACK_INFO);
        station.trackInfoItem = null;

        // Null and the shared empty instance, matched by identity, both give the bare track title
        // and no status text.
        if (info == null || info == StationStatistics.empty())
        {
            station.trackTitle = this.track.getTitle();
            station.trackShoutcast = "";
        }
        else
        {
            final String delimiter = System.getProperty("line.separator");
            // With a song title, track "Jazz FM" and song "Tune" give "Jazz FM", a blank line,
            // then "Tune"; an empty song title keeps the bare title.
            if (info.getSongTitle().length() > 0)
            {
                station.trackTitle = this.track.getTitle() + delimiter + delimiter + info.getSongTitle();
            }
            else
            {
                station.trackTitle = this.track.getTitle();
            }

            int status = info.getStatus();
            // Any non-zero status reads as online.
            String online = station.getString((status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = station.getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()));
            String peakListeners = station.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners()));
            String maxListeners = station.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners()));
            String bitrate = station.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate()));

            // Online state, current and unique listeners, peak, maximum and bitrate, joined by the
            // system line separator with none at the end.
            station.trackShoutcast = online + delimiter + currentListeners + delimiter + peakListeners + delimiter + maxListeners + delimiter + bitrate;
        }

        station.trackArtist = "";
        station.trackAlbum = "";
        station.trackYear = "";
        station.trackDescription = this.track.getDescription();
        station.trackInfoScrollY = 0;
        station.showingTrackInfo = true;
        station.trackInfoTask = null;
        station.showDialog(Radio94520.DIALOG_TRACK_INFO);
    }
}
