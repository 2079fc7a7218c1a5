package com.dallerio.radio70;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that brings the cache state of the playlist items in line
 * with storage and playback, and refreshes the list when something changed.
 *
 * Architecture:
 * - Task: background computation
 * - onPostExecute: UI-thread refresh trigger
 *
 * Responsibilities:
 * 1. Mark cached items unavailable when the cache check fails
 * 2. Start downloads of queued items
 * 3. Reset stale playback states (PLAYING/STREAMING to STOPPED)
 * 4. Synchronize current track state (STREAMING/PLAYING/PAUSED)
 */
final class Radio94523CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Must be set before execute(); doInBackground reads it without a null check.
     */
    Radio94523 radio;

    // ------------------------------------------------------------
    // BACKGROUND THREAD
    // ------------------------------------------------------------

    @Override
    protected Boolean doInBackground(Void... params) {

        // True only when the cache service was told to change something, and onPostExecute
        // refreshes the list only then.
        boolean changed = false;

        // Guard: ensure dependencies exist
        if (radio.playlist == null || radio.audioCacheService == null) {
            // Without a playlist or a cache service there is nothing to sync, so the list is not
            // refreshed.
            return false;
        }

        final boolean storageReadable = FileUtils.isStorageReadable();
        final boolean storageWritable = FileUtils.isStorageWritable();

        // --------------------------------------------------------
        // Case 1: No playback service (availability check only)
        // --------------------------------------------------------
        if (radio.audioService == null) {

            final int count = radio.playlist.size();

            // Cancellation is checked before each item, so a cancelled task stops partway and
            // keeps the changes it already made.
            for (int i = 0; i < count && !isCancelled(); i++) {

                AudioItem item = radio.playlist.getItem(i);
                if (item == null) continue;

                final String fileName = item.getUri();

                if (!radio.audioCacheService.contains(fileName)) continue;

                // getItem is only reached after contains() succeeds. When storage is unreadable,
                // the check below short-circuits and isTrackCached is not called.
                CacheItem cacheItem = radio.audioCacheService.getItem(fileName);

                // Mark cached entry unavailable when the check fails
                if (cacheItem.isCached()
                        && (!storageReadable || !radio.isTrackCached(fileName))) {

                    radio.audioCacheService.setAvailable(fileName, false);
                    changed = true;
                }
            }

            return changed;
        }

        // --------------------------------------------------------
        // Case 2: Playback service active
        // --------------------------------------------------------
        final boolean isCurrentPlaylist =
                radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

        // When the service plays another playlist, a placeholder item is used, and the
        // isCurrentPlaylist test below keeps every item from counting as current.
        final AudioItem currentItem = isCurrentPlaylist
                ? radio.audioService.getCurrentItem()
                : AudioItem.empty();

        final int count = radio.playlist.size();

        for (int i = 0; i < count && !isCancelled(); i++) {

            AudioItem item = radio.playlist.getItem(i);
            if (item == null) continue;

            final String fileName = item.getUri();
            final boolean isCurrentItem = item.isSameAs(currentItem);

            if (radio.audioCacheService.contains(fileName)) {

                CacheItem cacheItem = radio.audioCacheService.getItem(fileName);

                // Mark cached entry unavailable when the check fails
                if (cacheItem.isCached()
                        && (!storageReadable || !radio.isTrackCached(fileName))) {

                    radio.audioCacheService.setAvailable(fileName, false);
                    changed = true;
                }

                // With unwritable storage, a QUEUED item skips the download and also fails the
                // PLAYING/STREAMING test, so it is left alone.
                CacheState state = cacheItem.getState();

                // Start queued downloads
                if (storageWritable && state == CacheState.QUEUED) {

                    // Starting a download does not set changed, so it alone triggers no refresh.
                    // Live-stream or non-cacheable items are left QUEUED here.
                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                        radio.audioCacheService.download(item.getUri(), false, false);
                    }

                } else if (state == CacheState.PLAYING
                        || state == CacheState.STREAMING || state == CacheState.PAUSED) {

                    // Reset stale playback state
                    if (!isCurrentPlaylist || !isCurrentItem) {
                        radio.audioCacheService.setStatus(
                                fileName,
                                CacheState.STOPPED
                        );
                        changed = true;
                    }
                }
            }

            // Sync active track state
            if (isCurrentPlaylist && isCurrentItem) {

                // This runs even when the cache service does not contain the file. An item that is
                // neither playing nor paused keeps its state.
                if (radio.audioService.isPlaying()) {

                    if (radio.audioService.isStreaming()) {
                        radio.audioCacheService.setStatus(
                                fileName,
                                CacheState.STREAMING
                        );
                    } else {
                        radio.audioCacheService.setStatus(
                                fileName,
                                CacheState.PLAYING
                        );
                    }
                    // This is set on every pass while the current item plays, so each run
                    // refreshes the list even if the state was already set.
                    changed = true;

                } else if (radio.audioService.isPaused()) {

                    radio.audioCacheService.setStatus(
                            fileName,
                            CacheState.PAUSED
                    );
                    changed = true;
                }
            }
        }

        return changed;
    }

    // ------------------------------------------------------------
    // UI THREAD
    // ------------------------------------------------------------

    @Override
    protected void onCancelled() {
        // no-op
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // A cancelled task never touches the adapter.
        if (isCancelled()) return;

        // Trigger UI refresh only if data changed
        if (result) {

            // The list adapter must be a BaseAdapter, or this cast throws.
            BaseAdapter adapter =
                    (BaseAdapter) radio.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
