package com.dallerio.radio70;

/**
 * Shows only the title and description of the track, with every other field empty.
 */
final class Radio94520ShowInfoDialogRunnable implements Runnable
{
    final Radio94520 station;
    final AudioItem track;

    Radio94520ShowInfoDialogRunnable(Radio94520 station, AudioItem currentTrack)
    {
        this.station = station;
        this.track = currentTrack;
    }

    @Override
    public final void run()
    {
        station.removeDialog(Radio94520.DIALOG_GETTING_TRACK_INFO);
        station.trackInfoItem = null;
        // Unlike the load listeners, the task is cleared here before the fields are filled.
        station.trackInfoTask = null;
        station.trackTitle = this.track.getTitle();
        station.trackArtist = "";
        station.trackAlbum = "";
        station.trackYear = "";
        station.trackShoutcast = "";
        station.trackDescription = this.track.getDescription();
        station.trackInfoScrollY = 0;
        station.showingTrackInfo = true;
        station.showDialog(Radio94520.DIALOG_TRACK_INFO);
    }
}
