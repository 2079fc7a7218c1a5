package com.dallerio.radio70;

/**
 * Receives a live station's statistics from RemoteTrackInfoTask, on the main thread;
 * StationStatistics.empty() when they could not be read.
 */
interface StationStatisticsListener {
	void onMetadataReceived(StationStatistics statistics);
}
