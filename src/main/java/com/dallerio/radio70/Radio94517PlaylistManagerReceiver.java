/*
 * Reacts to playlist manager broadcasts for the activity. A loaded or expanded playlist becomes
 * the activity's playlist with repeat OFF and the current playlist mode. It is then synced and
 * redrawn, and pushed to the service if the service was on it. Only a load also saves it and
 * restores the now-playing display. A failed load triggers expansion, and a finished expand or an
 * expand error hides the refresh indicator.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio94517PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio94517 activity;

    public Radio94517PlaylistManagerReceiver(Radio94517 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // wasPlaying is computed before the activity's playlist is replaced, against the old
            // playlist; it is true when the service has no playlist or holds the same one, and
            // false without a service.
            boolean wasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.currentPlaylistMode();
            // A null result leaves everything as it was, with no save or display update.
            Playlist loadedPlaylist = Radio94517_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());
                activity.savePlaylist();

                // wasPlaying is only true when audioService was non-null, so it is dereferenced
                // here without a check.
                if (wasPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.updateNowPlaying();

                if (activity.audioService != null) {
                    // As on service connection, the blink restarts only when this playlist is
                    // loaded in a paused service.
                    if (activity.isPlayingThisPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused && activity.blinkTimer != null)
                        activity.blinkTimer.start();
                }
            }
        } else if ("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load is followed by a request to expand the playlist.
            activity.expandPlaylist();
        } else if ("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean wasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.currentPlaylistMode();
            Playlist loadedPlaylist = Radio94517_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());

                if (wasPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // The refresh indicator is hidden even when no expanded playlist could be read.
            activity.hideRefreshIndicator();
        } else if ("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.dallerio.radio70.Radio94517.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing status extra is skipped; a name that isn't a PlaylistStatus constant makes
            // valueOf throw IllegalArgumentException.
            String statusName = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                // Only ERROR_EXPANDING has an effect; other statuses are ignored.
                case ERROR_EXPANDING:
                activity.hideRefreshIndicator();
                break;
                default:
                break;
                }
            }
        }
    }
}
