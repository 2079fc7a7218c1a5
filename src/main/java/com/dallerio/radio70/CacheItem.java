package com.dallerio.radio70;

/**
 * One entry of an AudioCacheMap. empty() stands for a URI the cache does not hold.
 */
public final class CacheItem {

	private static final CacheItem EMPTY = new CacheItem();

	int id;
	CacheState state = CacheState.NONE;
	int progress;
	String filePath = "";
	boolean available;

	public static CacheItem empty() {
		return EMPTY;
	}

	public CacheState getState() {
		return state;
	}

	/** True while the downloaded file is there to be played. */
	public boolean isCached() {
		return available;
	}
}
