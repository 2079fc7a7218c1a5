/*
 * Brings the cache entry of each playlist item in line with storage and with the audio service's
 * playback, on a background thread. It then refreshes the activity's list adapter on the UI thread
 * if anything changed. It reads station.playlist, station.audioCacheService and
 * station.audioService, and writes through setAvailable, setStatus and download. Cancelling stops
 * the loop between items and skips the refresh.
 */
package com.dallerio.radio70;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Syncs the cache entries of the playlist with storage and playback state
final class Radio94519CacheSyncTask extends AsyncTask<Void, Void, Boolean>
{
    /**
     * Not set by the constructor; it must be assigned before execute, because doInBackground
     * dereferences it without a check.
     */
    Radio94519 station;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
        // Starts false, so a run with no playlist or no cache service returns false and triggers
        // no refresh.
        boolean changed = false;
        if (station.playlist != null && station.audioCacheService != null)
        {
            // Both storage checks are made once per pass, so all items see the same values.
            boolean readable = FileUtils.isStorageReadable();
            boolean writable = FileUtils.isStorageWritable();

            if (station.audioService != null)
            {
                // matches is true only when the service holds this playlist. Otherwise currentItem
                // is the empty item, and the playback block below is skipped because it also
                // requires matches.
                boolean matches = station.playlist.isSamePlaylist(station.audioService.getPlaylist());
                AudioItem currentItem = matches ? station.audioService.getCurrentItem() : AudioItem.empty();
                int size = station.playlist.size();

                // isCancelled is checked before each item, so a cancel takes effect at the next
                // item, not partway through one.
                for (int i = 0; i < size && !this.isCancelled(); ++i)
                {
                    AudioItem item = station.playlist.getItem(i);
                    if (item != null)
                    {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (station.audioCacheService.contains(key))
                        {
                            // getItem is called only after contains succeeds for the same key.
                            CacheItem cacheItem = station.audioCacheService.getItem(key);

                            if (cacheItem.isCached())
                            {
                                // An available entry is marked unavailable unless storage is
                                // readable and the track's cached file exists.
                                boolean available = readable && station.isCached(key);
                                if (!available)
                                {
                                    station.audioCacheService.setAvailable(key, false);
                                    changed = true;
                                }
                            }

                            CacheState state = cacheItem.getState();
                            // Queued entries start downloading only with writable storage and a
                            // cacheable item that is not a live stream.
                            if (writable && state == CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.getType().isLiveStream())
                                {
                                    // Starting a download does not set changed, so it alone does
                                    // not refresh the list.
                                    station.audioCacheService.download(item.getUri(), false, false);
                                }
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING || state == CacheState.PAUSED)
                            {
                                // A playing, streaming or paused entry that is not the current item is set
                                // to STOPPED.
                                if (!matches || !isCurrent)
                                {
                                    // Example: the service moved from item A to item B. A still
                                    // holds PLAYING and is not current, so it becomes STOPPED and
                                    // changed is true.
                                    station.audioCacheService.setStatus(key, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Runs for the current item whether or not it had a cache entry, after any
                        // reset above. Each branch sets changed, even when the status is
                        // unchanged, so every pass during playback or pause refreshes the list.
                        if (matches && isCurrent)
                        {
                            boolean playing = station.audioService.isPlaying();
                            if (playing)
                            {
                                boolean isStreaming = station.audioService.isStreaming();

                                if (isStreaming)
                                {
                                    station.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    station.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (station.audioService.isPaused())
                            {
                                station.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // With no audio service there is no current item, so only availability is checked:
                // no downloads start and no playback status changes.
                int size = station.playlist.size();
                for (int i = 0; i < size && !this.isCancelled(); ++i)
                {
                    AudioItem item = station.playlist.getItem(i);
                    if (item != null)
                    {
                        String key = item.getUri();
                        if (station.audioCacheService.contains(key))
                        {
                            CacheItem cacheItem = station.audioCacheService.getItem(key);
                            if (cacheItem.isCached())
                            {
                                boolean available = readable && station.isCached(key);
                                if (!available)
                                {
                                    station.audioCacheService.setAvailable(key, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Cancellation needs no cleanup here; AsyncTask calls onCancelled instead of onPostExecute for
     * a cancelled task.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
        // changed is the Boolean from doInBackground, unboxed here.
        if (!this.isCancelled() && changed)
        {
            // The cast to BaseAdapter gives access to notifyDataSetChanged.
            BaseAdapter adapter = (BaseAdapter)station.getListAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
