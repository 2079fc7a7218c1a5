/*
 * Mirrors playback service broadcasts into the activity's UI, but only while the service is
 * playing this activity's playlist; otherwise every broadcast is dropped. State changes update the
 * play/pause buttons, the time blink, the seek bar and the title, then redraw the list. Position
 * changes move the seek bar and time text, and now-playing text and error broadcasts set the
 * title.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio94518AudioServiceReceiver extends BroadcastReceiver {
	final Radio94518 activity;

	public Radio94518AudioServiceReceiver(Radio94518 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (activity.isServicePlayingPlaylist()) {
			if ("com.dallerio.radio70.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dallerio.radio70.extra.STATE");
				PlayerState state;
				// A null or unknown state extra makes valueOf throw; there is no fallback state.
				state = PlayerState.valueOf(stateString);

				switch (state) {
				case Preparing:
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					// Preparing resets the time to 0:00 before the new track reports its own
					// position.
					activity.setCurrentTime("0:00");
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					// Paused starts the blink; the other handled states stop it.
					activity.startTimeBlink();
					break;
				case Playing:
					/*
					 * Called when playback starts again after pause or preparing,
					 * or you resume playing another track in the playlist
					 */
					activity.updateNowPlayingUi();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
				case Stopped:
					activity.resetPosition();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					// A stopped player clears the title unless it already shows the no-track text.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// The list is redrawn after every state change, including states that fall to
				// default.
				BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
				if (baseAdapter != null)
					baseAdapter.notifyDataSetChanged();
			}

			else if ("com.dallerio.radio70.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);
					activity.setCurrentTime(TimeFormat.format(seekPosition));
				}
			}

			else if ("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dallerio.radio70.extra.NOW_PLAYING_TEXT");
				// Example: null or empty text shows the no-track string; non-empty text while
				// Stopped becomes empty, unless the status already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					/* Clear the status text once stopped */
					nowPlayingText = "";
				}
				activity.setTrackTitle(nowPlayingText);
			}

			else if ("com.dallerio.radio70.broadcast.TRACK_CHANGED".equals(action)) {
				/* Nothing to do */
			}

			else if ("com.dallerio.radio70.broadcast.ERROR".equals(action)) {
				/* Show error message in the status text */
				String error = intent.getStringExtra("com.dallerio.radio70.extra.ERROR_MESSAGE");

				// A null error message leaves the title unchanged.
				if (error != null)
					activity.setTrackTitle(error);
			}

		}
	}
}
