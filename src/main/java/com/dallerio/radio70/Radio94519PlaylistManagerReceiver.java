/*
 * Reacts to playlist-manager broadcasts for the activity. For a loaded or expanded playlist it
 * takes the manager's playlist, forces repeat off, applies the activity's playlist mode, passes it
 * to Radio94519.syncServicePlaylist, refreshes the list and, when allowed, hands it to the audio
 * service. Only the loaded case also saves the playlist and updates now-playing and the blink
 * timer. A not-loaded broadcast asks the activity to expand the playlist, and an expansion error
 * hides the progress indicator.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio94519PlaylistManagerReceiver extends BroadcastReceiver {
 
        final Radio94519 activity;
        
        public Radio94519PlaylistManagerReceiver(Radio94519 radio) {
            super();
            activity = radio;
        }

   @Override
   public void onReceive(Context context, Intent intent)
   {
          String action = intent.getAction();
          boolean serviceTakesList = true;
          if ("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
              // Decided before the activity's playlist is replaced: false with no service or when
              // the service holds a different non-null playlist, true when the service's playlist
              // is null or the same one.
              if (activity.audioService == null
              || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
              serviceTakesList = false;
              else
              serviceTakesList = true;
          // Repeat is forced to OFF on every loaded playlist, whatever it held before.
          RepeatMode repeatmode = RepeatMode.OFF;
          PlaylistMode playlistmode = activity.getPlaylistMode();
          // A null playlist from the manager leaves the current playlist, the list and the service
          // untouched.
          Playlist playlist = Radio94519_PlaylistManager.getPlaylist();
          if (playlist != null) {
              activity.playlist = playlist;
              activity.playlist.setRepeatMode(repeatmode);
              activity.playlist.setPlaylistMode(playlistmode);
              Radio94519.syncServicePlaylist(activity, activity.playlist);
              activity.updateListView(activity.getListView());
              activity.savePlaylist();
              // serviceTakesList is false whenever audioService is null, so these calls only run
              // with a bound service.
              if (serviceTakesList) {
                  activity.audioService.setPlaylist(activity.playlist);
                  activity.audioService.refreshPlaylist();
              }
              activity.updateNowPlaying();
              if (activity.audioService != null) {
                  if (activity.isPlayingThisPlaylist()) {
                      if (activity.audioService.getPlayerState() == PlayerState.Paused) {
                          if (activity.blinkTimer != null) {
                              activity.blinkTimer.start();
                          }
                      }
                  }
              }
          }
      }
          else if ("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // When the manager could not load a playlist, expansion is requested instead.
      activity.expandPlaylist();
      }
          else if ("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
              if (activity.audioService == null
              || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
              serviceTakesList = false;
              else
              serviceTakesList = true;
          RepeatMode repeatmode = RepeatMode.OFF;
          PlaylistMode playlistmode = activity.getPlaylistMode();
          Playlist playlist = Radio94519_PlaylistManager.getPlaylist();
          if (playlist != null) {
              activity.playlist = playlist;
              activity.playlist.setRepeatMode(repeatmode);
              activity.playlist.setPlaylistMode(playlistmode);
              Radio94519.syncServicePlaylist(activity, activity.playlist);
              activity.updateListView(activity.getListView());
              if (serviceTakesList) {
                  activity.audioService.setPlaylist(activity.playlist);
                  activity.audioService.refreshPlaylist();
              }
          }
          // Progress is hidden even when the manager returns no playlist.
          activity.hideProgress();
      }
      else if ("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.dallerio.radio70.Radio94519.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusName = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS");
          if (statusName != null) {
              // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
              // constant.
              PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
              default:
                  break;
          // Only an expansion error is handled; every other status is ignored.
          case ERROR_EXPANDING:
              activity.hideProgress();
                  break;
         }
     }
  }
 }
}
