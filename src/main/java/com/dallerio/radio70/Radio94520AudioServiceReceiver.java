/*
 * Updates the Radio94520 screen from the audio service's broadcasts, but only while
 * activity.isServicePlayingPlaylist() is true; otherwise every broadcast is ignored. State changes
 * drive the play/pause buttons, the time blink, the seek bar and the title, then refresh the list
 * adapter. Position broadcasts move the seek bar and time text, now-playing broadcasts set the
 * title, and error broadcasts show their message as the title.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * BroadcastReceiver subclass for receiving notifications about the
 * AudioService's playback progress.
 */
public class Radio94520AudioServiceReceiver extends BroadcastReceiver {
    
    final Radio94520 activity;
    
    public Radio94520AudioServiceReceiver(Radio94520 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isServicePlayingPlaylist()) 
        {
            if ("com.dallerio.radio70.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dallerio.radio70.extra.STATE");
                // valueOf throws IllegalArgumentException on an unknown state name and
                // NullPointerException when the extra is missing.
                PlayerState state = PlayerState.valueOf(stateString);
                switch (state) {
                // Preparing and Playing stop the time blink and keep the time visible;
                // Paused starts it.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    // Both timer and view must exist; stopping the blink may leave the view
                    // hidden, so it is made visible again here.
                    if ((activity.blinkTimer != null) 
                      && (activity.timeCurrentView != null)) 
                    {
                        activity.blinkTimer.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    // A new track starts from the beginning, so the bar and the time are reset
                    // before any position arrives.
                    activity.setTimeText("0:00");
                    break;
                    
                case Playing:
                    activity.updateNowPlaying();
                    activity.updatePlayPauseButtons(true);
                    if ((activity.blinkTimer != null) 
                      && (activity.timeCurrentView != null)) 
                    {
                        activity.blinkTimer.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.blinkTimer != null) {
                        activity.blinkTimer.start();
                    }
                    break;
                    
                case Stopped:
                    // The seek bar may not have been looked up yet, so it is fetched from the
                    // layout before being reset to 0.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if ((activity.blinkTimer != null) 
                      && (activity.timeCurrentView != null))
                    {
                        activity.blinkTimer.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared unless statusText equals the no_track string, so that
                    // message survives a stop.
                    if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                        activity.setTrackTitle("");
                    }
                    break;
                    
                default:
                    break;
                }
                
                // Runs after every state, handled or not, so the list rows redraw.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dallerio.radio70.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is read in both branches; without a seek bar only the time text
                // changes, and a missing extra counts as position 0.
                int seekPosition = 0;
                
                if (activity.seekBar != null) {
                    seekPosition = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                } else {
                    seekPosition = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);
                }
                activity.setTimeText(TimeFormat.format(seekPosition));
                
            } else if ("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dallerio.radio70.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and the title is not
                // the no-track text; a null or empty text shows the no_track string instead.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((activity.audioService != null) && (activity.audioService.getPlayerState() == PlayerState.Stopped) 
                      && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) 
                    {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlaying);
                
            } else if ("com.dallerio.radio70.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dallerio.radio70.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.dallerio.radio70.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title as it was.
                if (errorString != null) {
                    activity.setTrackTitle(errorString);
                }
            }
        }
    }
}
