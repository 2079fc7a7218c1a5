/*
 * Fills the station's track-info fields from loaded track info and shows dialog 2. It removes
 * dialog 3, uses the track's own title and description, takes artist, album and year from the
 * result or empty strings when it is null, clears the status text, and sets showingTrackInfo and
 * clears the task before showDialog(2).
 */
package com.dallerio.radio70;

final class Radio94519TrackInfoLoadListener implements TrackInfoCallback
{
    final Radio94519 station;
    final AudioItem track;

    Radio94519TrackInfoLoadListener(Radio94519 station, AudioItem currentTrack)
    {
        this.station = station;
        this.track = currentTrack;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        station.removeDialog(3);
        station.pendingTrackInfoItem = null;

        station.trackInfoTitle = this.track.getTitle();

        if (trackInfo != null)
        {
            station.trackInfoArtist = trackInfo.getArtist();
            station.trackInfoAlbum = trackInfo.getAlbum();
            station.trackInfoYear = trackInfo.getYear();
        }
        else
        {
            station.trackInfoArtist = "";
            station.trackInfoAlbum = "";
            station.trackInfoYear = "";
        }

        station.trackInfoShoutcast = "";
        station.trackInfoDescription = this.track.getDescription();
        station.trackInfoScrollY = 0;
        station.showingTrackInfo = true;
        station.trackInfoTask = null;
        station.showDialog(2);
    }
}
