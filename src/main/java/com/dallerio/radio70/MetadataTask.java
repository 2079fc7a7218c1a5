package com.dallerio.radio70;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Async task that extracts audio metadata using MediaMetadataRetriever.
 * Returns TrackInfo via callback.
 */
public final class MetadataTask extends AsyncTask implements CancellableTask {
    /** Callback to receive extracted metadata. */
    private TrackInfoCallback listener;

    /**
     * Creates MetadataTask with callback.
     *
     * @param metadataListener TrackInfoCallback to receive results
     */
    public MetadataTask(final TrackInfoCallback metadataListener) {
        listener = metadataListener;
    }

    /**
     * Extracts metadata from an asset file descriptor.
     * Uses MediaMetadataRetriever in background thread.
     *
     * @param fileDescriptor Asset file descriptor to extract from
     * @return TrackInfo with extracted metadata
     */
    private static TrackInfo extractMetadata(
            final AssetFileDescriptor... fileDescriptor) {
        // Only the first descriptor is read, so at least one must be passed. A null first entry
        // gives the empty TrackInfo.
        if (fileDescriptor[0] != null) {
            // One retriever per call, released in the finally block on both success and failure.
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            // Only process valid asset file descriptors
            try {
                // Offset and length limit the read to this asset's slice, which matters when the
                // descriptor points into a larger shared file.
                mmr.setDataSource(fileDescriptor[0].getFileDescriptor(),
                        fileDescriptor[0].getStartOffset(),
                        fileDescriptor[0].getLength());
                // Artist falls back to album artist when the artist tag is missing. Other fields
                // pass through as returned, possibly null, and duration is a string of
                // milliseconds.
                return new TrackMetadataBuilder()
                        .title(mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_ARTIST) != null

                                ? mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_ARTIST)

                                : mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                // Failures are printed and fall through to the empty result. The finally block
                // still releases the retriever.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the first descriptor is null or after a caught failure.
        return TrackInfo.empty();
    }

    /**
     * Extracts metadata in background thread.
     *
     * @param trackInfoFileDescriptors Asset file descriptors to process
     * @return TrackInfo with extracted metadata
     */
    @Override
    protected Object doInBackground(
            final Object... trackInfoFileDescriptors) {
        // The cast requires the arguments to arrive as an actual AssetFileDescriptor array, not an
        // Object array.
        return extractMetadata((AssetFileDescriptor[]) trackInfoFileDescriptors);
    }

    /**
     * Called when task is cancelled.
     * Clears listener reference.
     */
    @Override
    protected void onCancelled() {
        // With the listener cleared, a result arriving after cancellation is never delivered.
        listener = null;
    }

    /**
     * Called on main thread when extraction is complete.
     * Delivers results via callback if not cancelled.
     *
     * @param trackInfo Extracted metadata
     */
    @Override
    protected void onPostExecute(final Object trackInfo) {
        final TrackInfo info = (TrackInfo) trackInfo;
        // A result is delivered only while the task is not cancelled and a listener is still set.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfoLoaded(info);
        }
    }

}
