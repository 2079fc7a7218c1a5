package com.dallerio.radio70;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/** Synchronize the cache objects with the current playing track. */
final class Radio94520CacheSyncTask extends AsyncTask<Object, Object, Object> {
	
	/**
	 * No constructor sets owner. It must be assigned before execute, or doInBackground throws
	 * NullPointerException.
	 */
	Radio94520 owner;

	@Override
	protected final Object doInBackground(final Object... params) {

		boolean needsRefresh = false;

		// Without both a playlist and a cache service nothing is touched and false is returned.
		if (owner.playlist != null && owner.audioCacheService != null) {
			final boolean externalStorageReadable = FileUtils.isStorageReadable();
			final boolean externalStorageWritable = FileUtils.isStorageWritable();

			if (owner.audioService != null) {
				// If the playlist is currently being serviced.
				final boolean mySource = owner.playlist.isSamePlaylist(owner.audioService
						.getPlaylist());
				// When the service plays another playlist, the empty item is compared instead, so
				// no item counts as current.
				final AudioItem currentItem = mySource ? owner.audioService
						.getCurrentItem() : AudioItem.empty();
				final int itemCount = owner.playlist.size();
				for (int j = 0; j < itemCount; j++) {
					// After cancellation the remaining indexes are skipped, but the flag gathered
					// so far is still returned.
					if (!isCancelled()) {
						// Sync cache objects if required.
						final AudioItem myItem = owner.playlist.getItem(j);
						if (myItem != null) {
							final String itemId = myItem.getUri();
							final boolean isCurrentItem = myItem
									.isSameAs(currentItem);
							if (owner.audioCacheService.contains(itemId)) {
								final CacheItem cItem = owner.audioCacheService
										.getItem(itemId);

								// Clean up items not in use.
								if (cItem.isCached()
										&& !(externalStorageReadable && owner
												.isCached(itemId))) {
									// Data is released whenever storage is unreadable, even for an
									// item in use.
									needsRefresh = true;
									owner.audioCacheService.setAvailable(itemId, false);
								}

								// Start caching any queued items.
								final CacheState cState = cItem.getState();
								// On unwritable storage a queued item reaches the else branch.
								// That branch acts only on PLAYING, STREAMING or PAUSED, so the item stays
								// queued.
								if (externalStorageWritable
										&& cState == CacheState.QUEUED) {
									// Only cache items that are not in the
									// cache.
									if (myItem.isCacheable()
											&& !myItem.getType().isLiveStream()) {
										owner.audioCacheService.download(myItem.getUri(), false, false);
									}
								} else {
									// Stop any item that is marked as playing,
									// streaming or paused but isn't the current item.
									if (cState == CacheState.PLAYING
											|| cState == CacheState.STREAMING || cState == CacheState.PAUSED) {
										if (!mySource || !isCurrentItem) {
											needsRefresh = true;
											owner.audioCacheService.setStatus(itemId,
													CacheState.STOPPED);
										}
									}
								}
							}
							// Runs even when the cache has no entry for this id.
							if (mySource && isCurrentItem) {
								// Start tracking play and streaming position of
								// the current track.
								if (owner.audioService
										.isPlaying()) {
									if (owner.audioService
											.isStreaming()) {
										owner.audioCacheService
												.setStatus(itemId,
														CacheState.STREAMING);
										// Set on every pass while playing, so the list refreshes
										// on every run.
										needsRefresh = true;
									} else {
										owner.audioCacheService
												.setStatus(itemId,
														CacheState.PLAYING);
										needsRefresh = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(itemId,
											CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				}
			} else {
				// Playlist is available but not being serviced so just clean
				// out any cache items not in use.
				final int itemCount = owner.playlist.size();
				// No item can be current here, so states are left as they are and only unused data
				// is released.
				for (int j = 0; j < itemCount; j++) {
					if (!isCancelled()) {
						// Sync cache objects if required.
						final AudioItem myItem = owner.playlist.getItem(j);
						if (myItem != null) {
							final String itemId = myItem.getUri();
							if (owner.audioCacheService.contains(itemId)) {
								final CacheItem cItem = owner.audioCacheService
										.getItem(itemId);
								if (cItem.isCached()
										&& !(externalStorageReadable && owner
												.isCached(itemId))) {
									needsRefresh = true;
									owner.audioCacheService.setAvailable(itemId, false);
								}
							}
						}
					}
				}
			}
		}
		// Boxed so onPostExecute can cast the Object result.
		return Boolean.valueOf(needsRefresh);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(final Object result) {
		// Unboxing relies on doInBackground always returning a non-null Boolean.
		final Boolean needsRefresh = (Boolean) result;
		if (!isCancelled() && needsRefresh) {
			// Changes have been made, refresh the list.
			final BaseAdapter listAdapter = (BaseAdapter) owner.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
