package com.dallerio.radio70;

/**
 * A live station's statistics as its SHOUTcast v1 page /7.html gives them.
 */
final class StationStatistics {
	private static final StationStatistics EMPTY = new StationStatistics(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StationStatistics(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for "no statistics"; listeners compare with it by reference.
	 */
	static StationStatistics empty() {
		return EMPTY;
	}

	/** Never null. */
	String getSongTitle() {
		return songTitle;
	}

	/** 1 while the source is on air, 0 when not. */
	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	/** kbit/s */
	int getBitrate() {
		return bitrate;
	}
}
