package com.dallerio.radio70;

/**
 * Shows only the title and image of the track, with every other field empty.
 */
final class SecondResetTrackInfoRunnable implements Runnable
{
    final Radio94520 station;
    final AudioItem track;

    SecondResetTrackInfoRunnable(Radio94520 station, AudioItem currentTrack)
    {
        this.station = station;
        this.track = currentTrack;
    }

    @Override
    public final void run()
    {
        station.removeDialog(3);
        Radio94520.resetTrackInfoState(station);
        // Unlike the load listeners, the change notice runs here before the fields are filled.
        Radio94520.notifyTrackInfoChanged(station);
        station.trackTitle = this.track.getTitle();
        station.trackArtist = "";
        station.trackAlbum = "";
        station.trackYear = "";
        station.trackInfoShoutcast = "";
        station.trackInfoImageUrl = this.track.getImageUrl();
        Radio94520.updateTrackInfoViews(station);
        station.showingTrackInfo = true;
        station.showDialog(2);
    }
}
