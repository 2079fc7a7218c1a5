package com.dallerio.radio70;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Background task for synchronizing the cache service and updating cache statuses for playlist items
final class Radio94524CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    // Main activity class
    Radio94524 radio;

    // Polls the audio cache service and updates statuses of all cached items in the playlist.
    // Also starts downloads of queued items, if needed.
    //
    @Override
    protected Boolean doInBackground(Void... args) {

        // Initialize return value to track whether changes were made.
        boolean refresh = false;

        // Ensure playlist and cache service are available.
        if (radio.playlist == null || radio.audioCacheService == null) {
            // radio must be set before execute(), since it is read here without a null check.
            // Returning false leaves the list untouched.
            return false;
        }

        // Check if external storage is readable and writable.
        final boolean readable = FileUtils.isStorageReadable();
        // Both storage checks run once per pass, so a change during the loop is seen only on the
        // next run.
        final boolean writable = FileUtils.isStorageWritable();

        // Playback service is available.
        if (radio.audioService != null) {

            // Determine if this activity is associated with the current playlist.
            final boolean current = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

            // Get the currently playing item if this is the connected playlist; otherwise, the empty item.
            final AudioItem connectedItem = current ? radio.audioService.getCurrentItem() : AudioItem.empty();

            // Iterate through all items in playlist.
            for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled();
                 ++i) {

                // Get an item from the playlist.
                final AudioItem item = radio.playlist.getItem(i);

                // If item is null, do nothing.
                if (item == null) {
                    // Null entries are skipped, but they still count toward size.
                    continue;
                }

                // Get name of file associated with this audio item and initialize flags.
                final String fileName = item.getUri();
                // When current is false, connectedItem is a placeholder, and the current &&
                // connected test below fails anyway.
                final boolean connected = item.isSameAs(connectedItem);

                // If cache file might be available for this audio item...
                if (radio.audioCacheService.contains(fileName)) {

                    // Look up cache in cache service to check file availability and download status.
                    final CacheItem cacheItem = radio.audioCacheService.getItem(fileName);

                    // If cache file is available, then check it.
                    if (cacheItem.isCached()) {

                        // If storage is not readable, or if the check fails, mark it as being unavailable.
                        if (!readable || !radio.isTrackCached(fileName)) {

                            // Notify cache service that cache file is unavailable.
                            radio.audioCacheService.setAvailable(fileName, false);

                            // Initiate refresh.
                            if (!refresh) {
                                refresh = true;
                            }

                        }

                    }

                    // Get the item's cache status.
                    final CacheState status = cacheItem.getState();

                    // If storage is writable and status is "queued", begin downloading queued item.
                    if (writable && status == CacheState.QUEUED) {

                        // A download start does not set refresh. With unwritable storage, a QUEUED
                        // item also fails the PLAYING/STREAMING test and stays unchanged.
                        if (item.isCacheable() && !item.getType().isLiveStream()) {
                            radio.audioCacheService.download(item.getUri(), false, false);
                        }

                    } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING || status == CacheState.PAUSED)
                            && (!current || !connected)) {

                        // Item is marked streaming, playing or paused but is not the connected item, so reset status to stopped.
                        radio.audioCacheService.setStatus(fileName, CacheState.STOPPED);

                        // Initiate refresh.
                        if (!refresh) {
                            refresh = true;
                        }

                    }
                }

                // If this is the current playlist and the connected item.
                // If connected item is playing or paused, then update status.
                if (current && connected) {

                    // This is reached even when the cache service does not contain the file. An
                    // item that is neither playing nor paused keeps its state.
                    if (radio.audioService.isPlaying()) {

                        if (radio.audioService.isStreaming()) {
                            radio.audioCacheService.setStatus(fileName, CacheState.STREAMING);
                        } else {
                            radio.audioCacheService.setStatus(fileName, CacheState.PLAYING);
                        }

                        // Initiate refresh.
                        if (!refresh) {
                            // This is set on every pass while the connected item plays, so each
                            // run refreshes the list.
                            refresh = true;
                        }
                    } else if (radio.audioService.isPaused()) {

                        // Notify cache service that status is to be paused.
                        radio.audioCacheService.setStatus(fileName, CacheState.PAUSED);

                        // Initiate refresh.
                        if (!refresh) {
                            refresh = true;
                        }
                    }
                }
            }

        } else {

            // Iterate through all items in playlist.
            for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled();
                 ++i) {

                // Get an item from the playlist.
                final AudioItem item = radio.playlist.getItem(i);

                // If item is null, do nothing.
                if (item == null) {
                    continue;
                }

                // Get file name of item.
                final String fileName = item.getUri();

                // If item is known to the cache service.
                if (radio.audioCacheService.contains(fileName)) {

                    // Check item's cache availability.
                    final CacheItem cacheItem = radio.audioCacheService.getItem(fileName);
                    // When readable is false, isTrackCached is not called and the entry is marked
                    // unavailable outright.
                    if (cacheItem.isCached()) {

                        // If storage is not readable or the check fails, then reset cache availability.
                        if (!readable || !radio.isTrackCached(fileName)) {

                            // Notify cache service that cache file is unavailable.
                            radio.audioCacheService.setAvailable(fileName, false);

                            // Initiate refresh.
                            if (!refresh) {
                                refresh = true;
                            }
                        }
                    }
                }
            }
        }

        // Return true if any changes were made; else return false.
        return refresh;
    }

    // ANDROID EVENT OVERRIDES ----------------------------------------------------------------------------------------

    // Handles cancellation: Do nothing.
    @Override
    protected void onCancelled() {
    }

    // Once task is completed, and if changes have been made to cache item statuses, refresh the list.
    //
    @Override
    protected void onPostExecute(Boolean changes) {

        // If task is cancelled, do nothing.
        if (isCancelled()) {
            // A cancelled task leaves the adapter alone, even if statuses were changed.
            return;
        }

        // If changes were made, then refresh user display.
        if (changes) {

            // The list adapter must be a BaseAdapter, or this cast throws. changes is unboxed, and
            // doInBackground never returns null.
            final BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
