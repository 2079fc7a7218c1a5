/*
 * Turns playback service broadcasts into updates of the activity's buttons, title, time text and
 * seek bar. The activity acts on them only while its playlist is the one playing; otherwise every
 * action is ignored. STATE_CHANGED sets buttons, blink and progress for the new player state, then
 * redraws the list. POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED and
 * ERROR set the title. TRACK_CHANGED changes nothing.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio94525AudioServiceReceiver extends BroadcastReceiver
{
    final Radio94525 activity;

    public Radio94525AudioServiceReceiver(Radio94525 radio94525)
    {
        super();
        activity = radio94525;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (activity.isPlayingThisPlaylist())
        {
            if ("com.dallerio.radio70.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dallerio.radio70.extra.STATE");
                BaseAdapter adapter;
                // valueOf requires the STATE extra to hold a PlayerState constant name. It throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                switch (PlayerState.valueOf(state))
                {
                    // Preparing passes true to updatePlayPauseButtons and stops the blink. It also
                    // zeroes the seek bar and time text, so a new track starts from 0:00.
                    case Preparing:
                    if (activity.audioService != null)
                    {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopProgressBlink();
                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    break;
                    case Stopped:
                    activity.resetProgress();
                    activity.updatePlayPauseButtons(false);
                    activity.stopProgressBlink();
                    // The title is cleared only when statusText is set and differs from the
                    // no-track string, so a shown no-track message stays.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");
                    }
                    break;
                    case Playing:
                    activity.updateNowPlaying();
                    activity.updatePlayPauseButtons(true);
                    activity.stopProgressBlink();
                    break;
                    // Paused passes false to updatePlayPauseButtons and starts blinking the
                    // current time.
                    case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startProgressBlink();
                    break;
                    default:
                    break;
                }
                // This runs after every state, including the default case, so the list rows are
                // redrawn on any state change.
                adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dallerio.radio70.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra reads as 0. Without a seek bar, only the time text
                // changes.
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormat.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);

                    activity.setTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dallerio.radio70.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no-track string. With the player stopped,
                // non-empty text becomes an empty title, unless statusText is null or already
                // equals the no-track string.
                if (text == null || text.length() == 0)
                {
                    text = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped)
                {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                activity.setTrackTitle(text);
            }
            else if ("com.dallerio.radio70.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to update
            }
            else if ("com.dallerio.radio70.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.dallerio.radio70.extra.ERROR_MESSAGE");

                // A missing error message leaves the current title as it is.
                if (text != null)
                {
                    activity.setTrackTitle(text);
                }
            }
        }
    }
}
