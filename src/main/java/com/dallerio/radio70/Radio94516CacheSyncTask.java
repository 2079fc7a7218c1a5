/*
 * Runs off the UI thread and brings each playlist item's cache entry in line with storage and
 * playback. Unreadable cached files are marked unavailable and queued entries are downloaded
 * again. Stale playing, streaming or paused marks become stopped, and the current item gets the
 * service's live state. onPostExecute then redraws the list on the UI thread. The radio field is
 * not set by any constructor, so it must be assigned before execute.
 */
package com.dallerio.radio70;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same sync as Radio94515CacheSyncTask, for Radio94516. It reports whether any cache entry changed so the
 * list is redrawn only then.
 */
final class Radio94516CacheSyncTask extends AsyncTask {
    Radio94516 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // Without a playlist or a cache service, nothing is checked and the result is false.
        if(this.radio.playlist != null && this.radio.audioCacheService != null) {
            // Storage is checked once before the loop, so a mount change during the loop is not
            // seen.
            boolean readable = FileUtils.isStorageReadable();
            boolean writable = FileUtils.isStorageWritable();
            if(this.radio.audioService != null) {
                boolean isCurrentPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem currentItem;
                if(isCurrentPlaylist) {
                    currentItem = this.radio.audioService.getCurrentItem();
                } else {
                    // When the service plays another list, AudioItem.empty() gives isSameAs below
                    // an item to compare with.
                    currentItem = AudioItem.empty();
                }

                int count = this.radio.playlist.size();
                changed = false;
                // isCancelled is tested on each pass, so a cancel stops the loop after the current
                // item.
                for(int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if(item != null) {
                        String id = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if(this.radio.audioCacheService.contains(id)) {
                            CacheItem cacheItem = this.radio.audioCacheService.getItem(id);
                            // Example: with an entry marked cached and storage unmounted, readable
                            // is false, so the entry is set unavailable.
                            if(cacheItem.isCached() && !(readable && this.radio.isCached(id))) {
                                this.radio.audioCacheService.setAvailable(id, false);
                                changed = true;
                            }

                            // Read before any setStatus below, so those calls do not affect this
                            // test.
                            CacheState state = cacheItem.getState();
                            // Queued entries are handed to the downloader again only while
                            // writable, and never for live streams.
                            if(writable && state == CacheState.QUEUED) {
                                if(item.isCacheable() && !item.getType().isLiveStream()) {
                                    this.radio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if((state == CacheState.PLAYING || state == CacheState.STREAMING || state == CacheState.PAUSED) && (!isCurrentPlaylist || !isCurrentItem)) {
                                // Example: an item marked PLAYING after the service moved to
                                // another item is set to STOPPED.
                                this.radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // While the current item is playing or paused, its status is set, and
                        // changed becomes true, on every run, so each run redraws the list. Any
                        // other player state leaves the status as set above.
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
                // Without an audio service, only file availability is checked.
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
            changed = false;
        }

        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // The boxed result is unboxed here, and the list is redrawn only when an entry changed.
        if(!this.isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
