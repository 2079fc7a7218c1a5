package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results. The new list is read from Radio94518_PlaylistManager's static
 * field, not from the intent.
 */
public class Radio94518PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio94518 activity;

	public Radio94518PlaylistManagerReceiver(Radio94518 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Loaded and expanded lists are handled alike, except that only a loaded list is saved
		// back and only an expansion hides the progress indicator.
		if ("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			/* The service gets the new list only if it has none or was using ours */
			boolean serviceTakesList = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist));

			/* Reload the playlist */

			RepeatMode repeatMode = Radio94518.getDefaultRepeatMode();

			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist newPlaylist = Radio94518_PlaylistManager.getCurrentPlaylist();

			// serviceTakesList was computed before activity.playlist is replaced, so it compares
			// against the old list.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				/* Update the ListView */
				activity.refreshList(activity.getListView());

				activity.savePlaylist();

				// The service also gets the new list when it had none or was on the old one.
				if (serviceTakesList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}

				activity.updateNowPlayingUi();

				/* Blink the elapsed time, if it is paused */
				if (activity.audioService != null && activity.isServicePlayingPlaylist()
						&& activity.audioService.getPlayerState() == PlayerState.Paused) {
					activity.startTimeBlink();
				}
			}
		}

		else if ("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			/* No saved playlist is available, we need to expand it */
			activity.expandPlaylist();
		}

		else if ("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean serviceTakesList = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist));

			/* Reload the playlist */
			RepeatMode repeatMode = Radio94518.getDefaultRepeatMode();

			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist newPlaylist = Radio94518_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				/* Update the ListView */
				activity.refreshList(activity.getListView());

				if (serviceTakesList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}

			// Runs even when no list was returned, so the indicator does not stay on.
			activity.hideProgress();
		}

		else if ("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		/* Not checking for anything, at the moment */
		{
		} else if ("com.dallerio.radio70.Radio94518.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent
				.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS");

			if (statusText != null) {
				// The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
				// ERROR_EXPANDING is acted on.
				PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(statusText);

				switch (playlistStatus) {
				case ERROR_EXPANDING:
					/* Playlist wasn't expanded, stop displaying progress bar */
					activity.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
