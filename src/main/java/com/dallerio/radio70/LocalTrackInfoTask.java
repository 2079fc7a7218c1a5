package com.dallerio.radio70;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a file path or an http(s) URL. The tags are
 * taken as MetadataTask takes them from an asset.
 */
final class LocalTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {
	private TrackInfoCallback listener;

	LocalTrackInfoTask(TrackInfoCallback listener) {
		this.listener = listener;
	}

	private static TrackInfo extractMetadata(String uri) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// The one-argument form reads local files only; a URL goes through the headers form.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				mmr.setDataSource(uri, new HashMap<String, String>());
			} else {
				mmr.setDataSource(uri);
			}
			String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			return new TrackMetadataBuilder()
					.title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.artist(artist != null ? artist
							: mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
		} catch (RuntimeException e) {
			// Unreadable or missing: the empty result, as MetadataTask gives.
			return TrackInfo.empty();
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		return extractMetadata(uris[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Nothing is delivered after cancel.
		if (!isCancelled() && listener != null) {
			listener.onTrackInfoLoaded(info);
		}
	}

	@Override
	protected void onCancelled() {
		listener = null;
	}
}
