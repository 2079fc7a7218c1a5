package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the player service and reconciles playlists. A non-empty service playlist
 * replaces the local copy of the same playlist; otherwise the local one is pushed to the service.
 */
final class Radio94519PlayerServiceConnection implements ServiceConnection
{
    final Radio94519 station;

    Radio94519PlayerServiceConnection(Radio94519 station)
    {
        this.station = station;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        station.audioService = (AudioService)((ServiceBinder)binder).getTarget();
        station.serviceConnected = true;
        station.updateNowPlaying();

        // The paused UI is restored only when the service is paused on this station's playlist.
        if (station.audioService != null && station.isPlayingThisPlaylist())
        {
            if (station.audioService.getPlayerState() == PlayerState.Paused)
            {
                station.blinkTimer.start();
            }
        }

        if (station.playlist != null && station.audioService != null)
        {
            Playlist servicePlaylist = station.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                // Adopts the service copy, hands it back and turns repeat off. The adapter gets
                // the same object the station now holds.
                if (station.playlist.isSamePlaylist(servicePlaylist))
                {
                    station.playlist = servicePlaylist;
                    station.audioService.refreshPlaylist();
                    station.audioService.setRepeatMode(Radio94519.getDefaultRepeatMode());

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
                // service's.
                station.audioService.setPlaylist(station.playlist);
                station.audioService.refreshPlaylist();
                station.audioService.setRepeatMode(Radio94519.getDefaultRepeatMode());
            }

            // The first-load autoplay runs only once a playlist is in place.
            if (station.initialLoad)
            {
                station.updateListView(station.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        station.serviceConnected = false;
    }
}
