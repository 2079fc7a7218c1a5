package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * BroadcastReceiver that handles changes to the play state and track
 * position.
 */
public class Radio94515AudioServiceReceiver extends BroadcastReceiver {
	final Radio94515 activity;

	public Radio94515AudioServiceReceiver(final Radio94515 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// Every broadcast is ignored unless the service is playing this activity's playlist.
		boolean isPlayingThisPlaylist = activity.isPlayingThisPlaylist();

		if (!isPlayingThisPlaylist) {
			// The track being played is not from this playlist, so no need to
			// process the broadcast intent.
			return;
		}

		if ("com.dallerio.radio70.broadcast.STATE_CHANGED".equals(action)) {
			final String stateName = intent
					.getStringExtra("com.dallerio.radio70.extra.STATE");
			// The STATE extra must hold a PlayerState name; valueOf throws on null or any other
			// string.
			final PlayerState state = PlayerState.valueOf(stateName);

			switch (state) {
			case Preparing:
				if (activity.audioService != null) {
					// Display the current track title.
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}

				// Show the pause button; hide the play button.
				activity.updatePlayPauseButtons(true);
				activity.stopTimeBlink();

				// Set the seek bar to 0.
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTimeText("0:00");

				break;

			case Stopped:
				activity.resetProgress();

				// Show the play button; hide the pause button.
				activity.updatePlayPauseButtons(false);
				activity.stopTimeBlink();

				// Reset the track title.
				if (activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
					// The title is blanked unless it already shows the no_track placeholder.
					activity.setTrackTitle("");
				}

				break;

			case Playing:
				// Display the current track title and elapsed time.
				activity.refreshPlaybackUi();

				// Show the pause button; hide the play button.
				activity.updatePlayPauseButtons(true);
				activity.stopTimeBlink();

				break;

			case Paused:
				// Show the play button; hide the pause button.
				activity.updatePlayPauseButtons(false);
				activity.startTimeBlink();

				break;

			default:
				break;
			}

			// Rows are redrawn after every state change so the current-track marking follows the
			// service.
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.dallerio.radio70.broadcast.POSITION_CHANGED".equals(action)) {
			// The time text is always updated; the seek bar only if it has been found.
			if (activity.seekBar != null) {
				final int position = intent.getIntExtra(
						"com.dallerio.radio70.extra.SEEK_POSITION", 0);

				activity.seekBar.setProgress(position);
				activity.setCurrentTimeText(TimeFormat.format(position));
			} else {
				final int position = intent.getIntExtra(
						"com.dallerio.radio70.extra.SEEK_POSITION", 0);
				activity.setCurrentTimeText(TimeFormat.format(position));
			}
		} else if ("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String statusText = intent
					.getStringExtra("com.dallerio.radio70.extra.NOW_PLAYING_TEXT");

			// Empty text shows the no_track placeholder. While stopped, non-empty text is blanked
			// unless the title already shows the placeholder.
			if (statusText == null || statusText.length() == 0) {
				statusText = activity.getString(R.string.no_track);
			} else {
				// Don't display the now-playing text while stopped.
				if (activity.audioService != null
						&& activity.audioService.getPlayerState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText
								.equals(activity.getString(R.string.no_track))) {
					statusText = "";
				}
			}

			activity.setTrackTitle(statusText);
		} else if ("com.dallerio.radio70.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to do.
		} else if ("com.dallerio.radio70.broadcast.ERROR".equals(action)) {
			final String message = intent
					.getStringExtra("com.dallerio.radio70.extra.ERROR_MESSAGE");

			if (message != null) {
				activity.setTrackTitle(message);
			}
		}
	}
}
