package com.dallerio.radio70;

/**
 * State of a cache entry: the download states set by AudioCacheService and its downloader
 * receiver, and the play states the cache-sync tasks set for the list rows.
 */
public enum CacheState {
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	STOPPED,
	PAUSED
}
