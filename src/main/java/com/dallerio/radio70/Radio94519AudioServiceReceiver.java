/*
 * Turns the audio service's broadcasts into updates of Radio94519's UI. State changes drive the
 * play buttons, seek bar, elapsed time, blink timer, title and list. Position broadcasts move the
 * seek bar and time, text broadcasts set the title, and error broadcasts show their message.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio94519AudioServiceReceiver extends BroadcastReceiver {
 
    final Radio94519 activity;

    public Radio94519AudioServiceReceiver(Radio94519 radio) {
        super();
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The guard comes before any action check, so broadcasts about another playlist's playback
      // leave this screen untouched.
      if (!activity.isPlayingThisPlaylist())
          return;
      if ("com.dallerio.radio70.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.dallerio.radio70.extra.STATE");
          // Enum valueOf throws for a missing or unknown state string, so the broadcast must carry
          // a valid name.
          PlayerState playerstate = PlayerState.valueOf(state);
          switch (playerstate) {
          case Stopped:
              // The seek bar is looked up here if it is not yet cached, so a stop can reset it
              // even if no earlier code found it.
              if (activity.seekBar == null) {
                  activity.seekBar = ((SeekBar) activity.findViewById(R.id.seekbar));
              }
              if (activity.seekBar != null) {
                  activity.seekBar.setProgress(0);
              }
              activity.setCurrentTime("0:00");
              activity.updatePlayButtons(false);
              // Stopping the timer can leave the time view hidden in mid-blink, so it is forced
              // visible. The Playing and Preparing cases do the same.
              if (activity.blinkTimer != null && activity.timeCurrentView != null) {
                  activity.blinkTimer.stop();
                  activity.timeCurrentView.setVisibility(View.VISIBLE);
              }
              // The title is cleared unless it already shows the no-track text.
              if (activity.statusText != null
                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                activity.setTrackTitle("");
              }
              break;

          case Paused:
              activity.updatePlayButtons(false);
              // Only Paused starts the blink timer; the other handled states stop it.
              if (activity.blinkTimer != null) {
                  activity.blinkTimer.start();
              }
              break;

          case Playing:
              activity.updateNowPlaying();
              activity.updatePlayButtons(true);
              if (activity.blinkTimer != null && activity.timeCurrentView != null) {
                  activity.blinkTimer.stop();
                  activity.timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;

          // Preparing resets the position to zero and shows the service's now-playing text. The
          // buttons already switch to the playing state.
          case Preparing:
              if (activity.audioService != null) {
                  activity.setTrackTitle(activity.audioService.getNowPlayingText());
              }
              activity.updatePlayButtons(true);
              if (activity.blinkTimer != null && activity.timeCurrentView != null) {
                  activity.blinkTimer.stop();
                  activity.timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (activity.seekBar != null) {
                  activity.seekBar.setProgress(0);
              }
              activity.setCurrentTime("0:00");
              break;

          default:
              break;
          }
          // After any state broadcast the list is redrawn, so rows show the new state.
          BaseAdapter baseadapter = (BaseAdapter) activity.getListAdapter();
          if (baseadapter != null) {
              baseadapter.notifyDataSetChanged();
          }
      }
      else if ("com.dallerio.radio70.broadcast.POSITION_CHANGED".equals(action)) {
          if (activity.seekBar != null) {
              // A missing extra reads as position 0, shown as the formatted time of 0.
              int seekPosition = intent.getIntExtra(
                      "com.dallerio.radio70.extra.SEEK_POSITION", 0);
              activity.seekBar.setProgress(seekPosition);
              activity.setCurrentTime(TimeFormat.format(seekPosition));
          } else {
              activity.setCurrentTime(TimeFormat.format(intent.getIntExtra(
                      "com.dallerio.radio70.extra.SEEK_POSITION", 0)));
          }
      }
      else if ("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.dallerio.radio70.extra.NOW_PLAYING_TEXT");
          // Missing or empty text becomes the no-track string. While stopped, any other text is
          // blanked unless the title shows no-track, matching the Stopped case.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
              nowPlayingText = activity.getString(R.string.no_track);
          }
          else if (activity.audioService != null
                  && activity.audioService.getPlayerState() == PlayerState.Stopped
                  && activity.statusText != null
                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
              nowPlayingText = "";
          }
          activity.setTrackTitle(nowPlayingText);
      }
      else if ("com.dallerio.radio70.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.dallerio.radio70.broadcast.ERROR".equals(action)) {
          String error = intent.getStringExtra("com.dallerio.radio70.extra.ERROR_MESSAGE");
          // A broadcast with no message leaves the title unchanged.
          if (error != null) {
              activity.setTrackTitle(error);
          }
      }
    }
}
