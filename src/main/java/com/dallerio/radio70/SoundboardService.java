/*
 * Specialises AudioService for soundboard playback. onStartCommand maps this service's own action
 * strings onto the inherited playback operations. The overrides below restart a clip when play is
 * requested while it is playing, post the notification once the player is prepared, and request
 * audio focus when it is gained. The six playback-event hooks are left empty, and the action
 * getters return the same strings that onStartCommand dispatches on.
 */
package com.dallerio.radio70;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	// Playback
	private static final String ACTION_PLAY = "com.dallerio.radio70.soundboard.action.PLAY";
	private static final String ACTION_PAUSE = "com.dallerio.radio70.soundboard.action.PAUSE";
	private static final String ACTION_STOP = "com.dallerio.radio70.soundboard.action.STOP";
	private static final String ACTION_SKIP = "com.dallerio.radio70.soundboard.action.SKIP";
	private static final String ACTION_REWIND = "com.dallerio.radio70.soundboard.action.REWIND";
	private static final String ACTION_URL = "com.dallerio.radio70.soundboard.action.URL";
	private static final String ACTION_PLAY_IF_PAUSED = "com.dallerio.radio70.soundboard.action.PLAY_IF_PAUSED";	
	private static final String ACTION_PAUSE_IF_PLAYING = "com.dallerio.radio70.soundboard.action.PAUSE_IF_PLAYING";	
    
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Dispatches the soundboard playback actions. The service is not restarted
     * by the system if it gets killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action matching none of the constants falls through
        // without effect.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            }  else if (ACTION_REWIND.equals(action)) {
                rewind();          
            }  else if (ACTION_URL.equals(action)) {
                handleUrlIntent(intent);
            }  else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                // Handled exactly like a plain pause, since both actions call pause(true).
                pause(true);
            }  else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }           
        }
                      
        return START_NOT_STICKY;
    }
   
    @Override
    public void onPrepared(MediaPlayer mp) {    
        setPlayerState(PlayerState.Playing);        

        // The ticker joins the now-playing text with the localized playing label in parentheses,
        // giving "Title (label)".
        String tickerText = getNowPlayingText() + " (" + getString(R.string.audio_notification_playing)+ ")";
        updateNotification(tickerText);
        showNotification();   
	} 
    
    @Override
    final void onFocusGained() {
    	// This is skipped when focus is already held, so repeated calls do not request it again.
    	// The state changes only if the helper exists and grants the request.
    	if(audioFocus != AudioFocus.Focused) {
    		// Only switch to the focused state once focus has been granted
    		if(focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
    			audioFocus = AudioFocus.Focused;
	    	}            
    	}
	}
    
    @Override
    final void handlePlayIntent(Intent intent) {
    	// When a clip is already playing and the player can seek, it is moved back to zero before
    	// the normal play handling, so pressing play again restarts it from the start.
    	if(playerState == PlayerState.Playing && player != null) {
	    	if(player.supports(PlayerCapability.SEEK_TO)) { 	       
	        	// Restart from the beginning when already playing
	    		player.seekTo(0);
	        }
    	}
    	super.handlePlayIntent(intent);
    }
    
	@Override
	final protected void onSourceChangedWithPosition(String source, long position) { }
	
	@Override
	final protected void onSourceChanged(String source) { }

	@Override
	final protected void onPlaybackReset() { }

	@Override
	final protected void onPlaybackStopped() { }
	
	@Override
	final protected void onPlaybackPaused() { }
	
	@Override
	final protected void onPlaybackCompleted() { }
	
	@Override
	final int getPrimaryMode() {
		return 1;
	}

	@Override
	final int getSecondaryMode() {
		return 2;
	}
	
	/**
	 * Each getter returns the constant that onStartCommand checks for the matching operation.
	 */
	@Override
	public final String getPlayAction() {
		return ACTION_PLAY;
	}
	@Override
	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	@Override
	public final String getStopAction() {
		return ACTION_STOP;
	}

	@Override
	public final String getNextAction() {
		return ACTION_SKIP;
	}

	@Override
	public final String getRewindAction() {
		return ACTION_REWIND;
	}
}
