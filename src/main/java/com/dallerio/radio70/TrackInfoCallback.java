package com.dallerio.radio70;

/**
 * Receives the metadata read from a local track, on the main thread.
 */
public interface TrackInfoCallback {
	void onTrackInfoLoaded(TrackInfo info);
}
