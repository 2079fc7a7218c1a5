/*
 * Applies the playlist manager's results to the activity. PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * both install the manager's loaded playlist with the default repeat mode and the activity's
 * playlist mode, then refresh the list. They hand the playlist to the service when the service was
 * on this playlist. A load also saves the playlist, updates now-playing and may restart the blink;
 * an expansion hides progress. PLAYLIST_NOT_LOADED calls expandPlaylist. ERROR with
 * ERROR_EXPANDING status hides progress.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio94525PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio94525 activity;

    public Radio94525PlaylistManagerReceiver(Radio94525 radio94525)
    {
        super();
        activity = radio94525;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean isCurrentPlaylist = false;
        String action = intent.getAction();

        if ("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // This is computed before the playlist is replaced, so it compares against the old
            // list. A service with no playlist counts as current; a null service never does.
            isCurrentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = Radio94525.getDefaultRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist loadedPlaylist = Radio94525_PlaylistManager.getLoadedPlaylist();

            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.updatePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                // Only a load saves the playlist; the expanded branch below does not.
                activity.savePlaylist();
                // The service gets the new list only when it was already on this playlist, so
                // playback of a different playlist is left alone.
                if (isCurrentPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                activity.updateNowPlaying();
                // After a load, a paused player on this playlist gets the time blink started
                // again.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused)
                {
                    activity.startProgressBlink();
                }
            }
        }
        else if ("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            activity.expandPlaylist();
        }
        else if ("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            isCurrentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = Radio94525.getDefaultRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist loadedPlaylist = Radio94525_PlaylistManager.getLoadedPlaylist();

            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.updatePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                if (isCurrentPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // Progress is hidden even when the manager returns no loaded playlist.
            activity.hideProgress();
        }
        else if ("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // nothing to update
        }
        else if ("com.dallerio.radio70.Radio94525.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusName = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS");

            if (statusName != null)
            {
                // valueOf throws when the name is not a PlaylistStatus constant; a missing extra
                // skips the switch entirely.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status)
                {
                    // Only ERROR_EXPANDING hides progress; every other status changes nothing.
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
