package com.dallerio.radio70;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer of an AudioService. It starts playing as soon as its source is prepared and
 * then tells the service; completion and errors go straight to the service.
 */
final class RadioPlayer implements MediaPlayer.OnPreparedListener {

	private final MediaPlayer mediaPlayer;
	private final AudioService service;

	/** False for a live stream, whose position cannot be moved. */
	private boolean seekable;

	RadioPlayer(AudioService service) {
		this.service = service;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	/**
	 * A file path or a URL.
	 */
	void setDataSource(String path, boolean seekable) throws IOException {
		mediaPlayer.setDataSource(path);
		this.seekable = seekable;
	}

	/**
	 * A file in the assets.
	 */
	void setDataSource(AssetFileDescriptor descriptor) throws IOException {
		mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		seekable = true;
	}

	void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		service.onPrepared(mp);
	}

	boolean supports(PlayerCapability capability) {
		return capability == PlayerCapability.SEEK_TO && seekable;
	}

	void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	void release() {
		mediaPlayer.release();
	}
}
