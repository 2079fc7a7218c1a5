/*
 * Reconciles the cache entry of each playlist item with the state of storage and with the audio
 * service's playback, on a background thread. doInBackground reads the radio's playlist,
 * cacheService and audioService fields and makes setAvailable, setStatus and download calls.
 * onPostExecute then refreshes the list adapter on the UI thread if any entry changed. The radio
 * field must be set before execute, because doInBackground dereferences it without a check.
 */
package com.dallerio.radio70;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio94518CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio94518 radio;

    @Override
    protected final void onCancelled() {
    }

    Radio94518CacheSyncTask() {
    }

    /**
     * Brings the cache states of the playlist items in line with the cache settings and the
     * player state. Returns whether any item changed.
     */
    @Override
    protected final Boolean doInBackground(Void... params) {
        boolean changed;
        // With no playlist or no cache service object there is nothing to reconcile, and the
        // result is false.
        if (this.radio.playlist != null && this.radio.cacheService != null) {
            // Storage state is sampled once per run, so every item in the pass is judged against
            // the same readable and writable values.
            boolean readable = FileUtils.isStorageReadable();
            boolean writable = FileUtils.isStorageWritable();
            if (this.radio.audioService != null) {
                // When the service is not on this playlist, current becomes the empty item. The
                // playback branch below also requires ownPlaylist, so no status is set in that
                // case.
                boolean ownPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem current = ownPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.radio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameAs(current);
                        // Items with no cache entry skip these checks but can still get a playback
                        // status below if they are current.
                        if (this.radio.cacheService.contains(key)) {
                            CacheItem cacheItem = this.radio.cacheService.getItem(key);
                            // The cached flag is dropped when storage is unreadable or isCached
                            // rejects the key.
                            if (cacheItem.isCached() && !(readable && this.radio.isCached(key))) {
                                this.radio.cacheService.setAvailable(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // A QUEUED entry starts a download only if storage is writable, the
                            // item is cacheable and it is not a live stream. The download call
                            // does not set changed.
                            if (writable && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    this.radio.cacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING || state == CacheState.PAUSED) && (!ownPlaylist || !isCurrent)) {
                                this.radio.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and untouched otherwise. Each of
                        // these sets changed even if the status was already the same, so every
                        // pass during playback or pause refreshes the list.
                        if (ownPlaylist && isCurrent) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.cacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.radio.cacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.cacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service only availability is checked; no downloads start and no
                // status changes.
                int count = this.radio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.radio.cacheService.contains(key) && this.radio.cacheService.getItem(key).isCached() && !(readable && this.radio.isCached(key))) {
                            this.radio.cacheService.setAvailable(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        return changed;
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
        // A cancelled task, or a pass with no changes, leaves the list as it is.
        if (isCancelled() || !changed) {
            return;
        }
        // The cast to BaseAdapter gives access to notifyDataSetChanged.
        BaseAdapter listAdapter = (BaseAdapter) this.radio.getListAdapter();
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }
}
