package com.dallerio.radio70;

/**
 * Shows the looked-up artist, album and year for the given track in the dialog with id 2.
 */
final class SecondTrackInfoLoadListener implements TrackInfoCallback
{
    final Radio94520 station;
    final AudioItem track;

    SecondTrackInfoLoadListener(Radio94520 station, AudioItem currentTrack)
    {
        this.station = station;
        this.track = currentTrack;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        station.removeDialog(3);
        Radio94520.resetTrackInfoState(station);

        station.trackTitle = this.track.getTitle();

        // A null result still opens the dialog, with artist, album and year empty.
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

        // Track info has no stream statistics, so this text is cleared.
        station.trackInfoShoutcast = "";
        station.trackInfoImageUrl = this.track.getImageUrl();
        Radio94520.updateTrackInfoViews(station);
        station.showingTrackInfo = true;
        Radio94520.notifyTrackInfoChanged(station);
        station.showDialog(2);
    }
}
