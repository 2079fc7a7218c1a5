/*
 * Binds the activity to the playback service. On connection it stores the service object,
 * refreshes the now-playing display, and restarts the blink timer when this playlist is paused. It
 * then reconciles playlists: a non-empty service playlist equal to the activity's replaces the
 * activity's copy and the adapter's, while an empty or missing one is given the activity's
 * playlist; both paths set repeat OFF.
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94517AudioServiceConnection implements ServiceConnection {
    final Radio94517 radio;

    Radio94517AudioServiceConnection(Radio94517 parent) {
        this.radio = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.radio.audioService = (AudioService)((ServiceBinder)binder).getTarget();
        this.radio.serviceConnected = true;
        this.radio.updateNowPlaying();
        // Runs only when the service is paused and isPlayingThisPlaylist holds.
        if(this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getPlayerState() == PlayerState.Paused) {
            this.radio.blinkTimer.start();
        }

        if(this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // A non-empty service playlist that is a different playlist is left alone, and the
            // activity keeps its own.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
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
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(RepeatMode.OFF);
            }

            // initialLoad is cleared after playTrack(0), so a later reconnection doesn't restart
            // from the first track.
            if(this.radio.initialLoad) {
                this.radio.playTrack(0);
                this.radio.initialLoad = false;
            }

        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag drops; audioService still holds its last reference.
        this.radio.serviceConnected = false;
    }
}
