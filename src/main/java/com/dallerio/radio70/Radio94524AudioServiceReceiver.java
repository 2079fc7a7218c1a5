/*
 * Updates the Radio94524 activity's playback screen from the audio service's broadcasts, but only
 * while the service plays this activity's playlist. State changes drive the play/pause buttons,
 * progress blinking, seek bar, time text and title, and then refresh the list. Position broadcasts
 * move the seek bar and the time text. Now-playing and error broadcasts set the title.
 */
package com.dallerio.radio70;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio94524AudioServiceReceiver extends BroadcastReceiver {

	final Radio94524 activity;
	
	public Radio94524AudioServiceReceiver(Radio94524 activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts about another playlist are dropped so they cannot overwrite this screen.
		if (activity.isServicePlayingPlaylist()) {
	    	if ("com.dallerio.radio70.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.dallerio.radio70.extra.STATE");
    		
	    		// valueOf throws on a null or unknown name, so the STATE extra must be the exact
	    		// name of a PlayerState constant.
	    		PlayerState state = PlayerState.valueOf(stateText);

				switch (state) {
                    // A new track shows the pause button and rewinds the seek bar and time to zero
                    // before any position arrives.
                    case Preparing: {
		        		if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
			    	    }
		        		activity.updatePlayPauseButtons(true);
		        		activity.stopProgressBlink();
		        		if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
		        		activity.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                    	activity.resetProgress();
                        activity.updatePlayPauseButtons(false);
                        activity.stopProgressBlink();
		                // The title is cleared only when statusText is set and differs from the
		                // no-track string.
		                if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
                        break;
                    }
                    case Playing: {
				        activity.refreshPlaybackUi();
						activity.updatePlayPauseButtons(true);
						activity.stopProgressBlink();
                    	break;
                    }
                    case Paused: {
						activity.updatePlayPauseButtons(false);
						activity.startProgressBlink();
                        break;
                    }
					default:
			    		break;
				}

				// Update the list
            	BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
            	// Runs after every state, including unhandled ones, so list rows redraw against
            	// the new state.
            	if (listAdapter != null) {
		      		listAdapter.notifyDataSetChanged();
		        }
			} else if ("com.dallerio.radio70.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which shows the start of the
					// track.
					int positionInMilliSeconds = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(positionInMilliSeconds);
					activity.setTimeText(TimeFormat.format(positionInMilliSeconds));
	        	} else {
					// Without a seek bar, only the time text follows the position.
					int positionInMilliSeconds = intent.getIntExtra("com.dallerio.radio70.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormat.format(positionInMilliSeconds));
	        	}
			} else if ("com.dallerio.radio70.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dallerio.radio70.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track string. Otherwise, a stopped player
				// whose title isn't already no-track gets an empty title, the same as the Stopped
				// case.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService.getPlayerState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.dallerio.radio70.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.dallerio.radio70.extra.ERROR_MESSAGE");
				// An error without a message leaves the title as it is.
				if (text != null) {
					activity.setTrackTitle(text);
				}
			}
		}
	}
}
