package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
    final Radio94518 radio;

    AudioServiceConnection3(Radio94518 radio94518) {
        this.radio = radio94518;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast requires a ServiceBinder; any other binder throws ClassCastException.
        this.radio.audioService = (AudioService) ((ServiceBinder) iBinder).getTarget();
        this.radio.serviceConnected = true;
        Radio94518 radio94518 = this.radio;
        Radio94518.access$3700();
        this.radio.updateNowPlayingUi();
        // access$6300 runs only when the service is playing this activity's playlist and is
        // paused.
        if (this.radio.audioService != null && this.radio.isServicePlayingPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
            Radio94518.access$6300(this.radio);
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // A null or empty service playlist is replaced by the activity's. A non-empty one with
            // the same source replaces the activity's and the adapter's, so both sides share one
            // instance.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // adopt the playlist the service already holds
                if (this.radio.playlist.hasSameSource(servicePlaylist)) {
                    this.radio.playlist = servicePlaylist;
                    this.radio.audioService.syncPlaylist();
                    AudioService audioService2 = this.radio.audioService;
                    Radio94518 radio945183 = this.radio;
                    audioService2.configure(Radio94518.access$4400());
                    Radio94518 radio945184 = this.radio;
                    Radio94518.access$4400();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.radio.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.syncPlaylist();
                AudioService audioService = this.radio.audioService;
                Radio94518 radio945182 = this.radio;
                audioService.configure(Radio94518.access$4400());
            }
            Radio94518 radio945185 = this.radio;
            Radio94518.access$4400();
            // initialLoad is acted on only when both the playlist and the service exist.
            if (this.radio.initialLoad) {
                Radio94518.access$6900(this.radio);
                Radio94518.access$7000(this.radio);
            }
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.serviceConnected = false;
    }
}
