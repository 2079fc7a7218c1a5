/*
 * Updates the activity's playback controls from audio service broadcasts. Every broadcast is
 * ignored unless the activity shows the playlist the service plays. State broadcasts reset or
 * advance the seek bar, time label, play/pause buttons and pause blink, and then redraw the list.
 * Position broadcasts move the time label, and now-playing text and error broadcasts change the
 * status line.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio94516AudioServiceReceiver extends BroadcastReceiver {
	final Radio94516 activity;
	
	public Radio94516AudioServiceReceiver(Radio94516 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (activity.isPlayingThisPlaylist()) {
			if ("com.dallerio.radio70.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.dallerio.radio70.extra.STATE");
				// PlayerState.valueOf throws IllegalArgumentException for an unknown name, and
				// NullPointerException when the extra is absent.
				PlayerState playerState = PlayerState.valueOf(stateText);
				switch (playerState) {
					case Stopped:
						// Only the Stopped case looks the seek bar up when the field is still
						// null.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
						// The blink may have left the time label INVISIBLE, so it is made visible
						// again once blinking stops.
						if (activity.blinkTimer != null && activity.currentTimeView != null) {
							activity.blinkTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle(""); // don't overwrite 'No track'
						}
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						// Paused starts the blink timer, so the time label flashes while playback
						// waits.
						if (activity.blinkTimer != null) {
							activity.blinkTimer.start();
						}
						break;
					case Playing:
						activity.updateNowPlaying();
						activity.updatePlayPauseButtons(true);
						if (activity.blinkTimer != null && activity.currentTimeView != null) {
							activity.blinkTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing shows the service's text, shows the buttons as playing and resets
					// the position to 0:00 before any audio arrives.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.blinkTimer != null && activity.currentTimeView != null) {
							activity.blinkTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					default:
						break;
				}

				// The list is redrawn after every state broadcast, including states the switch
				// ignores.
				BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				if (listAdapter != null) {
			        listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.dallerio.radio70.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing extra reads as 0, so the bar and label show the start.
					int position = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormat.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.dallerio.radio70.extra.SEEK_POSITION", 0);
					activity.setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dallerio.radio70.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// The text is kept when there is no service, the player is not stopped,
					// statusText is null, or it already reads no_track. A stopped player with any
					// other status gets a blank title.
					if (activity.audioService == null || activity.audioService.getPlayerState() != PlayerState.Stopped || activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
						// set audio status line to radio broadcaster info
					}
					else { // player is stopped, so don't update the status
						nowPlaying = "";
					}
				}
				else {
					// A null or empty text shows the no_track string.
					nowPlaying = activity.getString(R.string.no_track);
				}

				activity.setTrackTitle(nowPlaying);
			} else if ("com.dallerio.radio70.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dallerio.radio70.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.dallerio.radio70.extra.ERROR_MESSAGE");

				// A null message leaves the title unchanged.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
