/*
 * Binds the activity to the audio service: on connect it stores the service from the binder, sets
 * serviceBound, refreshes the playback UI and restarts the blink timer when the service is paused
 * while isServicePlayingPlaylist holds. It then reconciles playlists: an empty service playlist
 * receives the activity's, while one that isSamePlaylist accepts replaces the activity's copy and
 * the adapter's. Disconnect only clears serviceBound.
 */
package com.dallerio.radio70;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Manage binding to and unbinding from the audio service. */
final class Radio94521AudioServiceConnection implements ServiceConnection {

	final Radio94521 owner;

	Radio94521AudioServiceConnection(final Radio94521 radio94521) {
		owner = radio94521;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		// The binder must be a ServiceBinder; any other IBinder throws ClassCastException here.
		owner.audioService = (AudioService) ((ServiceBinder) service)
				.getTarget();
		owner.serviceBound = true;
		owner.refreshPlaybackUi();

		if (owner.audioService != null
				&& owner.isServicePlayingPlaylist()
				&& owner.audioService
						.getPlayerState() == PlayerState.Paused) {
            // A paused track blinks its elapsed time, as the receivers do on Paused.
            if (owner.blinkTimer != null) {
                owner.blinkTimer.start();
            }
		}

		// Set up a Playlist
		if (owner.playlist != null && owner.audioService != null) {
			Playlist servicePlaylist = owner.audioService
					.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				owner.audioService
						.setPlaylist(owner.playlist);
				owner.audioService.refreshPlaylist();
				owner.audioService
						.setRepeatMode(Radio94521.getDefaultRepeatMode());
			} else {
				// A non-empty service playlist that isSamePlaylist rejects is left untouched,
				// along with its repeat mode.
				if (owner.playlist.isSamePlaylist(servicePlaylist)) {
					// From here on, the activity and the service hold the same playlist object.
					owner.playlist = servicePlaylist;
					owner.audioService.refreshPlaylist();
					owner.audioService
							.setRepeatMode(Radio94521.getDefaultRepeatMode());
					final PlaylistAdapter listAdapter = (PlaylistAdapter) owner
							.getListAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(servicePlaylist);
					}
				}
			}

			// Clearing firstLoad means the adapter update runs only once, unless firstLoad is set
			// true again elsewhere.
			if (owner.firstLoad) {
                owner.updateListAdapter(owner.getListView());
                owner.firstLoad = false;
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Unlike the cache connection, this leaves audioService set.
		owner.serviceBound = false;
	}
}
