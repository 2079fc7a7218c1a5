package com.dallerio.radio70;

/**
 * Receives a live station's statistics from RemoteTrackInfoTask, on the main thread;
 * StreamMetadata2.empty() when they could not be read.
 */
interface MetadataListener2 {
	void onMetadataReceived(StreamMetadata2 metadata);
}
