package com.dallerio.radio70;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for an AudioService and passes focus changes on to it.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(Context context, AudioService service) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/**
	 * @return true if focus was granted for the stream type (AudioManager.STREAM_*)
	 */
	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		service.onFocusChange(focusChange);
	}
}
