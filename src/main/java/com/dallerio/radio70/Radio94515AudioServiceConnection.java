package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio94515 to the audio service and reconciles the activity's playlist with the one the
 * service holds.
 */
final class Radio94515AudioServiceConnection implements ServiceConnection {
    final Radio94515 radio;

    Radio94515AudioServiceConnection(Radio94515 parent) {
        this.radio = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is assumed to be a ServiceBinder. Any other binder throws ClassCastException.
        this.radio.audioService = (AudioService)((ServiceBinder)binder).getTarget();
        this.radio.serviceBound = true;
        this.radio.refreshPlaybackUi();
        // Runs only when the service is paused on this activity's playlist.
        if(this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getPlayerState() == PlayerState.Paused) {
            this.radio.startTimeBlink();
        }

        if(this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // If the service holds a non-empty copy of our playlist, that copy is adopted and the
            // adapter is pointed at it. If the service holds no playlist or an empty one, ours is
            // pushed to it.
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

            // Only when initialLoad is set.
            if(this.radio.initialLoad) {
                this.radio.playTrack(0);
                this.radio.initialLoad = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.radio.serviceBound = false;
    }
}
