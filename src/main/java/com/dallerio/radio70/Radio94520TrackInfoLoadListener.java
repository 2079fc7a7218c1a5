/*
 * Fills the station's track-info fields when a metadata lookup finishes, then shows the info
 * dialog. The title and description come from the track itself, artist, album and year come from
 * the lookup, and the Shoutcast field is always blank. The progress dialog and the pending item
 * are cleared before anything is filled.
 */
package com.dallerio.radio70;

final class Radio94520TrackInfoLoadListener implements TrackInfoCallback
{
    final Radio94520 station;
    final AudioItem track;

    Radio94520TrackInfoLoadListener(Radio94520 station, AudioItem currentTrack)
    {
        this.station = station;
        this.track = currentTrack;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        station.removeDialog(Radio94520.DIALOG_GETTING_TRACK_INFO);
        station.trackInfoItem = null;

        station.trackTitle = this.track.getTitle();

        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null)
        {
            station.trackArtist = trackInfo.getArtist();
            station.trackAlbum = trackInfo.getAlbum();
            station.trackYear = trackInfo.getYear();
        }
        else
        {
            station.trackArtist = "";
            station.trackAlbum = "";
            station.trackYear = "";
        }

        station.trackShoutcast = "";
        station.trackDescription = this.track.getDescription();
        station.trackInfoScrollY = 0;
        station.showingTrackInfo = true;
        station.trackInfoTask = null;
        station.showDialog(Radio94520.DIALOG_TRACK_INFO);
    }
}
