/*
 * Handles playlist manager broadcasts. A loaded or expanded playlist becomes the activity's list,
 * with repeat off and the activity's playlist mode. It is then matched against the service's list:
 * when that is the same playlist, the current track's index is kept, and when it is a different
 * one, it is left alone. After that the list view is refreshed. A loaded list is also saved, and
 * the now-playing line and pause blink are refreshed. Not-loaded broadcasts start an expansion,
 * and an expanding error hides the refresh progress, as an expanded result does.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio94516PlaylistManagerReceiver extends
		BroadcastReceiver {
	final Radio94516 activity;

	public Radio94516PlaylistManagerReceiver(Radio94516 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares against the old list.
			// It is also true when the service holds no playlist.
			boolean isPlayingThisPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			RepeatMode newRepeatMode = RepeatMode.OFF;
			PlaylistMode newPlaylistMode = activity.getPlaylistMode();

			Playlist newPlaylist = Radio94516_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newPlaylistMode);

				if (activity.audioService != null && newPlaylist != null) {
					boolean replacePlaylist = true;
					Playlist currentAudioListPlaylist = activity.audioService.getPlaylist();
					if (currentAudioListPlaylist != null) {
						Playlist.prepare();
						// When the contents are equal, no index is recomputed, but replacePlaylist
						// stays true, so the service still gets the new list.
						boolean unchanged = currentAudioListPlaylist.contentEquals(activity.playlist);

						if (!unchanged) {
							boolean sameAsNewPlaylist = currentAudioListPlaylist.isSamePlaylist(newPlaylist);
							if (sameAsNewPlaylist) {
								// The service's current track is found again in the new list:
								// first by item, then by uri. For example, a track at index 3 with
								// two tracks inserted before it becomes index 5. When it is not
								// found, the index stays -1 and isValidIndex leaves the new list's
								// index alone.
								int currentIndex = currentAudioListPlaylist.getCurrentIndex();
								if (currentIndex == -1 || !AudioItem.isSame(currentAudioListPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
									AudioItem currentAudioItem = activity.audioService.getCurrentItem();
									if (currentAudioItem != null) {
										currentIndex = newPlaylist.indexOf(currentAudioItem);
										if (currentIndex == -1) {
											currentIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
										}
									}
									else {
										currentIndex = -1;
									}
								}

								if (newPlaylist.isValidIndex(currentIndex)) {
									newPlaylist.setCurrentIndex(currentIndex);
								}
							}
							else { // the service holds another playlist, leave it alone
								replacePlaylist = false;
							}
						}

						if (replacePlaylist) {
							// The new list takes over the service's player state, for example
							// Paused.
							newPlaylist.setPlayerState(activity.audioService.getPlayerState());
						}
					}
					
					if (replacePlaylist) {
						activity.audioService.setPlaylist(newPlaylist);
						activity.audioService.refreshPlaylist();
					}
				}

				activity.refreshListAdapter(activity.getListView());
				activity.savePlaylist();
				
				// By now activity.playlist is newPlaylist. So whenever the old list matched the
				// service's, the new list is handed over, even where replacePlaylist was false.
				if (isPlayingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
					
				activity.updateNowPlaying();
				if (activity.audioService != null) {
					// The blink restarts when the service is paused on this list.
					if (activity.isPlayingThisPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused && activity.blinkTimer != null) {
						activity.blinkTimer.start();
					}
				}
			}
		}
		else if ("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A playlist that could not be loaded is expanded instead.
			activity.expandPlaylist();
		}
		else if ("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same steps as PLAYLIST_LOADED, but without saving and without the now-playing and
			// blink refresh. The refresh progress is hidden even when no playlist is returned.
			boolean isPlayingThisPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			RepeatMode newRepeatMode = RepeatMode.OFF;
			PlaylistMode newPlaylistMode = activity.getPlaylistMode();

			Playlist newPlaylist = Radio94516_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newPlaylistMode);

				if (activity.audioService != null && newPlaylist != null) {
					boolean replacePlaylist = true;
					Playlist currentAudioListPlaylist = activity.audioService.getPlaylist();
					if (currentAudioListPlaylist != null) {
						Playlist.prepare();
						boolean unchanged = currentAudioListPlaylist.contentEquals(activity.playlist);

						if (!unchanged) {
							boolean sameAsNewPlaylist = currentAudioListPlaylist.isSamePlaylist(newPlaylist);
							if (sameAsNewPlaylist) {
								int currentIndex = currentAudioListPlaylist.getCurrentIndex();
								if (currentIndex == -1 || !AudioItem.isSame(currentAudioListPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
									AudioItem currentAudioItem = activity.audioService.getCurrentItem();
									if (currentAudioItem != null) {
										currentIndex = newPlaylist.indexOf(currentAudioItem);
										if (currentIndex == -1) {
											currentIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
										}
									}
									else {
										currentIndex = -1;
									}
								}

								if (newPlaylist.isValidIndex(currentIndex)) {
									newPlaylist.setCurrentIndex(currentIndex);
								}
							}
							else { // the service holds another playlist, leave it alone
								replacePlaylist = false;
							}
						}

						if (replacePlaylist) {
							newPlaylist.setPlayerState(activity.audioService.getPlayerState());
						}
					}
					
					if (replacePlaylist) {
						activity.audioService.setPlaylist(newPlaylist);
						activity.audioService.refreshPlaylist();
					}
				}

				activity.refreshListAdapter(activity.getListView());

				if (isPlayingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			
			activity.hideRefreshProgress();
		}
		else if ("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.dallerio.radio70.Radio94516.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.dallerio.radio70.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws IllegalArgumentException for an unknown name; only
				// ERROR_EXPANDING has an effect.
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
