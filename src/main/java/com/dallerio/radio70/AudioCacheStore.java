package com.dallerio.radio70;

/**
 * Cache of audio files keyed by their source URI: state, saved progress, file path and
 * availability of each entry.
 */
public interface AudioCacheStore {

	CacheItem getItem(String from_uri);

	void setItem(String from_uri, int id, CacheState status);

	void setListener(CacheListener l);

	boolean contains(String from_uri);

	boolean isCached(String from_uri);

	CacheState getStatus(String from_uri);

	void setProgress(String from_uri, int progress);

	void setStatus(String from_uri, CacheState status);

	void setFilePath(String from_uri, String to_path);

	void setAvailable(String from_uri, boolean available);

	/** Folder the cached files are written to. */
	String getCachePath();

	/** Path of the entry's file, "" when none is recorded. */
	String getFilePath(String uri);

	/** Name of the entry's file without its folder, "" when none is recorded. */
	String getFileName(String uri);

	/** A full path inside getCachePath() for the file of uri. */
	String generateFileName(String uri);
}
