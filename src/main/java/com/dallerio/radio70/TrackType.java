package com.dallerio.radio70;

/**
 * Kind of a playlist track, named in a station's R.array.Radio945NN_track_types: a file shipped in
 * the assets under the playlist folder, a remote file, or a live stream.
 */
public enum TrackType {
	ASSET,
	FILE,
	LIVE_STREAM;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
