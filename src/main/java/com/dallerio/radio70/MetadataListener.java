/*
 * Receives a stream's title and station name; either may be empty.
 */
package com.dallerio.radio70;

public interface MetadataListener {
	void onMetadataReceived(String streamTitle, String stationName);
}
