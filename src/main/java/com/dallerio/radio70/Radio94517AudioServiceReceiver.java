/*
 * Feeds audio service broadcasts into the Radio94517 activity's controls. State changes update the
 * seek bar, time text, play/pause buttons, blink timer and title, then redraw the list. Position
 * changes move the seek bar and the time text, and now-playing text and error messages set the
 * title. The activity reference is fixed at construction, and all work happens in onReceive. The
 * activity's seekBar, blinkTimer, currentTimeView and statusText may be null, so every read of
 * them is checked first.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Mirrors AudioService broadcasts into the controls. Everything is ignored unless the service
 * plays this activity's playlist.
 */
public class Radio94517AudioServiceReceiver extends BroadcastReceiver {
    final Radio94517 activity;

    public Radio94517AudioServiceReceiver(Radio94517 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingThisPlaylist()) {
            if ("com.dallerio.radio70.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dallerio.radio70.extra.STATE");
                // Enum.valueOf throws on an unknown name and on a missing extra.
                PlayerState state = PlayerState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                    {
                        // Only the Stopped case looks the seek bar up again by id when the field
                        // is null. It stores the result in the activity's field, so later
                        // broadcasts reuse it.
                        if (activity.seekBar == null)
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);

                        activity.setTimeText("0:00");
                        // The buttons get false for Stopped and Paused and true for Preparing and
                        // Playing.
                        activity.updatePlayPauseButtons(false);
                        // Stopping the blink alone could leave the time text in its invisible
                        // phase, so visibility is set back to VISIBLE afterwards. Both the timer
                        // and the view must exist for either step to run.
                        if (activity.blinkTimer != null && activity.currentTimeView != null) {
                            activity.blinkTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears the title unless it is the no_track text.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                    }
                    break;
                    case Preparing:
                    {
                        if (activity.audioService != null) {
                            // The title is read directly from the service here, not from an intent
                            // extra.
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.blinkTimer != null && activity.currentTimeView != null) {
                            activity.blinkTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Unlike Stopped, this case does not look the seek bar up again when the
                        // field is null.
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setTimeText("0:00");
                    }
                    break;
                    case Playing:
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);
                        // Playing stops the blink timer and leaves the time text visible.
                        if (activity.blinkTimer != null && activity.currentTimeView != null) {
                            activity.blinkTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    break;
                    case Paused:
                        // Paused starts the blink but does not set visibility, so the time text
                        // toggles from whatever phase the blink is in.
                        activity.updatePlayPauseButtons(false);
                        if (activity.blinkTimer != null)
                            activity.blinkTimer.start();
                    break;
                    default:
                    break;
                }

                // The list is redrawn after every state change so rows reflect the new state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.dallerio.radio70.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing extra reads as 0, which moves the seek bar to the start.
                    int seekPosition = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dallerio.radio70.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and a real title is
                // showing, the new text is replaced with "".
                if (value == null || value.length() == 0)
                    value = activity.getString(R.string.no_track);
                else {
                    // The service state is read live rather than from the intent. For example,
                    // with the service Stopped and statusText showing a station name, an incoming
                    // "Song" becomes "". If statusText equals the no_track text, "Song" is shown.
                    if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped)
                    {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                            value = "";
                    }
                }
                activity.setTrackTitle(value);
            } else if ("com.dallerio.radio70.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dallerio.radio70.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place, and any message replaces
                // it.
                String message = intent.getStringExtra("com.dallerio.radio70.extra.ERROR_MESSAGE");
                if (message != null)
                    activity.setTrackTitle(message);
            }
        }
    }
}
