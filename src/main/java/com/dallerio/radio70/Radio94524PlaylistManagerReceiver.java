/*
 * Handles the playlist manager's broadcasts for the Radio94524 activity. On a load or an
 * expansion, it takes the manager's current playlist, turns repeat off, applies the activity's
 * playlist mode, syncs the service and rebuilds the list. If the service was on the old playlist,
 * it also hands the new one over. Only a load saves and refreshes the playback screen; an
 * expansion and an expansion error hide the refresh progress. A failed load triggers an expansion.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio94524PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio94524 activity;
	
	public Radio94524PlaylistManagerReceiver(Radio94524 activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced; a service with no playlist counts as
			// playing this one.
			boolean isServicePlayingThisPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			PlaylistMode playlistMode = activity.getPlaylistMode();
			// Repeat is forced off on every newly loaded playlist.
			RepeatMode repeatMode = RepeatMode.OFF;
			Playlist newPlaylist = Radio94524_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the activity untouched.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
		        
				// Only a load saves; the expanded branch does not.
				activity.savePlaylist();

		        if (isServicePlayingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
    			}

				activity.refreshPlaybackUi();

				// A paused service gets its progress blink back after the playback screen refresh.
				if (activity.audioService != null && activity.isServicePlayingPlaylist()) {
					if (activity.audioService.getPlayerState() == PlayerState.Paused) {
						activity.startProgressBlink();
					}
				}
			}
		} else if ("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	activity.expandPlaylist();
		} else if ("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isServicePlayingThisPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			PlaylistMode playlistMode = activity.getPlaylistMode();
			RepeatMode repeatMode = RepeatMode.OFF;
			Playlist newPlaylist = Radio94524_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
		        
		        if (isServicePlayingThisPlaylist) {
		        	activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
    			}
			}
			
			// Runs even when no playlist came back, so the progress indicator is hidden either
			// way.
			activity.hideRefreshProgress();
		} else if ("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to update
		} else if ("com.dallerio.radio70.Radio94524.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws on an unknown name. Only ERROR_EXPANDING hides the refresh
				// progress; other statuses change nothing.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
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
