/*
 * Reacts to the playlist manager's broadcasts for the station in Radio94520. A loaded or expanded
 * playlist replaces the activity's playlist, goes to the service sync and the list view, and may
 * be handed to the service as well. A failed load falls back to expanding. An expand error ends
 * the refresh progress. The receiver keeps no state of its own: it reads and writes the activity's
 * playlist, audioService and blinkTimer fields.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver subclass for receiving notifications about loading
 * and expanding the playlist.
 */
public class Radio94520PlaylistManagerReceiver extends BroadcastReceiver {
    
    final Radio94520 activity;
    
    public Radio94520PlaylistManagerReceiver(Radio94520 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed while activity.playlist still refers to the list being replaced. It is true
            // when a bound service has no playlist or holds that same playlist, and only then is
            // the new list pushed to the service further down.
            boolean resumePlay = (activity.audioService != null) 
                                    && ((activity.audioService.getPlaylist() == null) 
                                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            
            // A reloaded playlist starts with repeat off but keeps the shuffle mode, which is read
            // before the playlist is swapped.
            RepeatMode repeat = RepeatMode.OFF;
            PlaylistMode shuffle = activity.getPlaylistMode();

            Playlist list = Radio94520_PlaylistManager.getPlaylist();
            if (list != null) {
                activity.playlist = list;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlaylistMode(shuffle);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                // A loaded playlist is saved again as soon as it is adopted; the expanded branch
                // below does not save.
                activity.savePlaylist();
                if (resumePlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.updateNowPlaying();
                // A paused track restarts the time blink after the reload.
                if ((activity.audioService != null) 
                  && activity.isServicePlayingPlaylist()
                  && (activity.audioService.getPlayerState() == PlayerState.Paused))
                {
                    if (activity.blinkTimer != null) {
                        activity.blinkTimer.start();
                    }
                }
            }
        } else if ("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The playlist is rebuilt by expanding instead; the PLAYLIST_EXPANDED and ERROR
            // branches below handle the outcome.
            activity.expandPlaylist();
        } else if ("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean resumePlay = (activity.audioService != null) 
                                    && ((activity.audioService.getPlaylist() == null) 
                                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            
            RepeatMode repeat = RepeatMode.OFF;
            PlaylistMode shuffle = activity.getPlaylistMode();

            Playlist list = Radio94520_PlaylistManager.getPlaylist();
            if (list != null) {
                activity.playlist = list;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlaylistMode(shuffle);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                if (resumePlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // Hidden even when the manager returned no playlist, so the progress indicator never
            // outlives the expand request.
            activity.hideRefreshProgress();
        } else if ("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.dallerio.radio70.Radio94520.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // The STATUS extra holds a PlaylistStatus constant name. Only ERROR_EXPANDING has
                // an effect, which is to end the refresh progress.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch(status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                    
                default:
                    break;
                }
            }
        }
    }
}
