/*
 * Playlist manager broadcasts arrive here. On load or expansion, the manager's current playlist
 * replaces the activity's and is given repeat OFF and the activity's play order. It is then synced
 * to the service and loaded into the list view. It is also handed to the audio service when the
 * service held this playlist or none at all. Only the load path saves the playlist and refreshes
 * playback UI; the expand path instead hides the refresh indicator. A not-loaded result falls back
 * to expansion, and an ERROR_EXPANDING status hides the indicator.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that handles playlist events.
 */
public class Radio94515PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio94515 activity;

	/**
	 * Constructor.
	 */
	public Radio94515PlaylistManagerReceiver(final Radio94515 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if ("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean isPlayingPlaylist = false;

			// This test runs before activity.playlist is replaced, so it compares against the
			// previous list. A service with no playlist also counts as playing this one.
			if (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist))) {
				isPlayingPlaylist = true;
			}

			final RepeatMode mode = RepeatMode.OFF;
			final PlaylistMode playOrder = activity.getPlayOrder();
			Playlist newList = Radio94515_PlaylistManager.getCurrentPlaylist();

			// A null result leaves the current playlist and the UI unchanged.
			if (newList != null) {
				activity.playlist = newList;

				activity.playlist.setRepeatMode(mode);
				activity.playlist.setPlaylistMode(playOrder);

				activity.syncServicePlaylist(activity.playlist);

				// Load the audio items into the ListView.
				activity.updateListView(activity.getListView());

				// Only a loaded playlist is saved; an expanded one is not.
				activity.savePlaylist();

				// isPlayingPlaylist can only be true when audioService was non-null, so this
				// dereference follows from the check above.
				if (isPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}

				activity.refreshPlaybackUi();

				// If this playlist is paused, the elapsed time label blinks.
				if (activity.audioService != null
						&& activity.isPlayingThisPlaylist()
						&& activity.audioService.getPlayerState() == PlayerState.Paused) {
					activity.startTimeBlink();
				}
			}
		} else if ("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// A playlist that could not be loaded is expanded instead.
			activity.expandPlaylist();
		} else if ("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlayingPlaylist = false;

			if (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist))) {
				isPlayingPlaylist = true;
			}

			final RepeatMode mode = RepeatMode.OFF;
			final PlaylistMode playOrder = activity.getPlayOrder();
			Playlist newList = Radio94515_PlaylistManager.getCurrentPlaylist();

			// The refresh indicator below is hidden even when newList is null.
			if (newList != null) {
				activity.playlist = newList;

				activity.playlist.setRepeatMode(mode);
				activity.playlist.setPlaylistMode(playOrder);

				activity.syncServicePlaylist(activity.playlist);

				// Load the audio items into the ListView.
				activity.updateListView(activity.getListView());

				if (isPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}

			// Dismiss the refresh indicator.
			activity.hideRefreshProgress();
		} else if ("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// No further action is needed.
		} else if ("com.dallerio.radio70.Radio94515.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String status = intent
					.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS");

			if (status != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				final PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(status);

				switch (playlistStatus) {
				// Only an expansion error needs handling here; other statuses are ignored.
				case ERROR_EXPANDING:
					// Dismiss the refresh indicator.
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
