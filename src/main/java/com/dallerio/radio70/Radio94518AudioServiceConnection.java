/*
 * Binds the activity to the playback service. On connection it stores the service object,
 * refreshes the now-playing UI, and restarts the time blink if this playlist is paused. It then
 * reconciles playlists: a non-empty service playlist equal to the activity's replaces the
 * activity's and the adapter's copy, while an empty or missing one is given the activity's
 * playlist. On both paths repeat mode comes from Radio94518.getDefaultRepeatMode().
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio94518AudioServiceConnection implements ServiceConnection {
    final Radio94518 radio;

    Radio94518AudioServiceConnection(Radio94518 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.radio.audioService = (AudioService) ((ServiceBinder) iBinder).getTarget();
        this.radio.serviceConnected = true;
        this.radio.updateNowPlayingUi();
        // The paused display is restored only when the service is paused on this activity's
        // playlist.
        if (this.radio.audioService != null && this.radio.isServicePlayingPlaylist() && this.radio.audioService.getPlayerState() == PlayerState.Paused) {
            this.radio.startTimeBlink();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // A non-empty service playlist that differs from the activity's is left untouched on
            // both sides.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // adopt the playlist the service already holds
                if (this.radio.playlist.isSamePlaylist(servicePlaylist)) {
                    this.radio.playlist = servicePlaylist;
                    this.radio.audioService.refreshPlaylist();
                    this.radio.audioService.setRepeatMode(Radio94518.getDefaultRepeatMode());
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.radio.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(Radio94518.getDefaultRepeatMode());
            }
            // On the first load only the list is redrawn; nothing starts playing, and initialLoad
            // isn't cleared here, so each reconnection while it stays true redraws again.
            if (this.radio.initialLoad) {
                this.radio.refreshList(this.radio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag drops; audioService keeps its last reference.
        this.radio.serviceConnected = false;
    }
}
