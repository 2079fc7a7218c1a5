/*
 * Connects the activity to the audio service. On connect, it stores the service and the bound
 * flag, refreshes the now-playing line and restarts the pause blink. It then makes the activity
 * and the service share one playlist, and plays the first track on the initial load. On
 * disconnect, only the bound flag is cleared.
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94516AudioServiceConnection implements ServiceConnection {
    final Radio94516 radio;

    Radio94516AudioServiceConnection(Radio94516 parent) {
        this.radio = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // A binder that is not a ServiceBinder fails here with a ClassCastException.
        this.radio.audioService = (AudioService)((ServiceBinder)binder).getTarget();
        this.radio.serviceBound = true;
        this.radio.updateNowPlaying();
        if(this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getPlayerState() == PlayerState.Paused) {
            this.radio.blinkTimer.start();
        }

        if(this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
                // When the service already holds this playlist, the activity and the adapter
                // switch to the service's instance. Both then see the same object.
                if(this.radio.playlist.isSamePlaylist(servicePlaylist)) {
                    this.radio.playlist = servicePlaylist;
                    this.radio.audioService.refreshPlaylist();
                    this.radio.audioService.setRepeatMode(RepeatMode.OFF);
                    PlaylistAdapter adapter = (PlaylistAdapter)this.radio.getListAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // When the service has no playlist, or an empty one, it takes the activity's list
                // instead.
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(RepeatMode.OFF);
            }

            // The flag is cleared after playTrack(0), so a later reconnect does not restart the
            // first track.
            if(this.radio.initialLoad) {
                this.radio.playTrack(0);
                this.radio.initialLoad = false;
            }
        }

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.radio.serviceBound = false;
    }
}
