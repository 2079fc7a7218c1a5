/*
 * A background pass that brings the cache service's records for each playlist item into line with
 * storage and, when an audio service exists, with what it is playing. Cached items that can no
 * longer be read are marked unavailable, queued items are handed to the downloader again, and
 * stale play states are reset to STOPPED. The current item's state is then set from the player.
 * The Boolean result says whether any record changed, and onPostExecute redraws the list only in
 * that case.
 */
package com.dallerio.radio70;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio94515CacheSyncTask extends AsyncTask {
    /**
     * Assigned by the caller before execute; doInBackground dereferences it without a null check.
     */
    Radio94515 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        if(this.radio.playlist != null && this.radio.audioCacheService != null) {
            boolean readable = FileUtils.isStorageReadable();
            boolean writable = FileUtils.isStorageWritable();
            if(this.radio.audioService != null) {
                // True only when the audio service holds this same playlist. Otherwise no item
                // counts as current, and every play state found is reset.
                boolean isCurrentPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem currentItem;
                if(isCurrentPlaylist) {
                    currentItem = this.radio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int count = this.radio.playlist.size();
                changed = false;
                // Cancellation is checked between items, so a cancel stops the pass early but
                // keeps any changes already made.
                for(int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if(item != null) {
                        String id = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if(this.radio.audioCacheService.contains(id)) {
                            CacheItem cacheItem = this.radio.audioCacheService.getItem(id);
                            // readable is sampled once before the loop. For example, if storage is
                            // unreadable, every item recorded as cached is marked unavailable
                            // whatever isCached would report.
                            if(cacheItem.isCached() && !(readable && this.radio.isCached(id))) {
                                this.radio.audioCacheService.setAvailable(id, false);
                                changed = true;
                            }

                            // This state was read before any setStatus call below, so those calls
                            // do not affect this test.
                            CacheState state = cacheItem.getState();
                            // Queued entries are handed to the downloader again only while storage
                            // is writable, and never for live streams.
                            if(writable && state == CacheState.QUEUED) {
                                if(item.isCacheable() && !item.getType().isLiveStream()) {
                                    this.radio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if((state == CacheState.PLAYING || state == CacheState.STREAMING || state == CacheState.PAUSED) && (!isCurrentPlaylist || !isCurrentItem)) {
                                // Any PLAYING, STREAMING or PAUSED record that is not the
                                // service's current item in this playlist is stopped.
                                this.radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Runs even when the item has no cache record. If the service is neither
                        // playing nor paused, the current item's state is left as it is.
                        if(isCurrentPlaylist && isCurrentItem) {
                            if(this.radio.audioService.isPlaying()) {
                                if(this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if(this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, only availability is reconciled: play states and queued
                // downloads are left untouched.
                int count = this.radio.playlist.size();
                changed = false;
                for(int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if(item != null) {
                        String id = item.getUri();
                        if(this.radio.audioCacheService.contains(id) && this.radio.audioCacheService.getItem(id).isCached() && !(readable && this.radio.isCached(id))) {
                            this.radio.audioCacheService.setAvailable(id, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // With no playlist or no cache service there is nothing to reconcile, so the result is
            // false.
            changed = false;
        }

        // Boxed and never null, so the unboxing in onPostExecute cannot fail.
        return Boolean.valueOf(changed);
    }

    /**
     * Empty, so a cancelled pass keeps its partial changes and the list is not redrawn.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // The adapter is notified only when a record changed, so unchanged passes cost no redraw.
        if(!this.isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
