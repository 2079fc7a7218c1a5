package com.dallerio.radio70;

/**
 * Shows only the title and description of the track, with every other field empty.
 */
final class Radio94519ResetTrackInfoRunnable implements Runnable
{
    final Radio94519 station;
    final AudioItem track;

    Radio94519ResetTrackInfoRunnable(Radio94519 station, AudioItem currentTrack)
    {
        this.station = station;
        this.track = currentTrack;
    }

    @Override
    public final void run()
    {
        station.removeDialog(3);
        station.pendingTrackInfoItem = null;
        // Unlike the load listeners, the task is cleared here before the fields are filled.
        station.trackInfoTask = null;
        station.trackInfoTitle = this.track.getTitle();
        station.trackInfoArtist = "";
        station.trackInfoAlbum = "";
        station.trackInfoYear = "";
        station.trackInfoShoutcast = "";
        station.trackInfoDescription = this.track.getDescription();
        station.trackInfoScrollY = 0;
        station.showingTrackInfo = true;
        station.showDialog(2);
    }
}
