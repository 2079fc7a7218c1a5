package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the player service and reconciles playlists. A non-empty service playlist
 * replaces a differing local one; otherwise the local one is pushed to the service.
 */
final class SecondPlayerServiceConnection implements ServiceConnection
{
    final Radio94520 station;

    SecondPlayerServiceConnection(Radio94520 station)
    {
        this.station = station;
    }

    @Override
    public final void onServiceConnected(ComponentName n, IBinder binder)
    {
        station.audioService = (AudioService)((ServiceBinder)binder).getTarget();
        station.serviceConnected = true;
        Radio94520.syncPlaybackState();
        station.updateNowPlaying();

        // The paused UI is restored only when the service is paused on this station's playlist.
        if (station.audioService != null && station.isServicePlayingPlaylist())
        {
            if (station.audioService.getState() == PlayerState.Paused)
            {
                Radio94520.onServicePaused(station);
            }
        }

        if (station.playlist != null && station.audioService != null)
        {
            Playlist servicePlaylist = station.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                // Adopts the service copy, saves it and resets the position. The adapter gets the
                // same object the station now holds.
                if (station.playlist.differsFrom(servicePlaylist))
                {
                    station.playlist = servicePlaylist;
                    station.audioService.save();
                    station.audioService.setPosition(Radio94520.currentListPosition());

                    Radio94520.currentListPosition();
                    PlaylistAdapter adapter = (PlaylistAdapter)station.getListAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else
            {
                // The service playlist is absent or empty, so the local playlist becomes the
                // service's and is saved.
                station.audioService.setPlaylist(station.playlist);
                station.audioService.save();
                station.audioService.setPosition(Radio94520.currentListPosition());
            }

            Radio94520.currentListPosition();

            // The pending initial scroll is only applied once a playlist is in place.
            if (station.pendingInitialScroll)
            {
                Radio94520.restoreListPosition(station);
                Radio94520.scrollToPendingPosition(station);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName n)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        station.serviceConnected = false;
    }
}
