package com.dallerio.radio70;

/**
 * Told by an AudioCacheStore about new entries and changed progress or state.
 */
public interface CacheListener {

	void onAddItem(String id);

	void onSetProgress(String id, int progress);

	void onSetStatus(String id, CacheState status);
}
