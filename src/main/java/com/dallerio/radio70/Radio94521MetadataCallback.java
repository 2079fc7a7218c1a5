/*
 * Turns a station statistics result for one item into the owner's track info fields, closing
 * dialog 3 first and showing dialog 2 last with showingTrackInfo set. The title field and a second
 * block of status, listener and bitrate lines are built in one reused builder.
 */
package com.dallerio.radio70;

/** Callback handles metadata processing for streaming content. */
final class Radio94521MetadataCallback implements StationStatisticsListener {

	final Radio94521 radio;
	final AudioItem item;

	Radio94521MetadataCallback(final Radio94521 radio94521,
			final AudioItem audioItem) {
		radio = radio94521;
		item = audioItem;
	}

	/**
	 * Handle request to update the info display with new stream metadata.
	 */
	@Override
	public final void onMetadataReceived(final StationStatistics result) {
		radio.removeDialog(3);
		radio.pendingTrackItem = null;

		// A null result and the shared empty() instance, compared by identity, both go to the else
		// branch, which shows only the item title and no statistics text.
		if (result != null && !(result == StationStatistics.empty())) {
			final String delim = System.getProperty("line.separator");

			final StringBuilder text = new StringBuilder();
			// With item title "Jazz" and song title "Blue", the title becomes "Jazz", two
			// separators, then "Blue", so one blank line sits between them.
			if (result.getSongTitle().length() > 0) {
				text.append(item.getTitle()).append(delim);
				text.append(delim);
				text.append(result.getSongTitle());
				radio.trackTitle = text.toString();
			} else {
				radio.trackTitle = item.getTitle();
			}

			// Clearing the builder is fine because the title text was already copied out by
			// toString().
			text.setLength(0);
			// Any nonzero status counts as online; only zero shows offline.
			text.append(result.getStatus() != 0 ? radio
					.getString(R.string.metadata_status_online) : radio
					.getString(R.string.metadata_status_offline));
			text.append(delim);
			text.append(radio.getString(R.string.metadata_current_listeners,
					result.getCurrentListeners(), result.getUniqueListeners()));
			text.append(delim);
			text.append(radio.getString(R.string.metadata_peak_listeners,
					result.getPeakListeners()));
			text.append(delim);
			text.append(radio.getString(R.string.metadata_max_listeners,
					result.getMaxListeners()));
			text.append(delim);
			text.append(radio.getString(R.string.metadata_bitrate,
					result.getBitrate()));
			radio.trackShoutcast = text.toString();
		} else {
			radio.trackTitle = item.getTitle();
			radio.trackShoutcast = "";
		}

		// Artist, album and year are blanked whichever branch ran, and the scroll offset goes back
		// to 0 so the dialog opens at the top.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackDescription = item.getDescription();
		radio.trackInfoScrollY = 0;

		// Update the info display
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(2);
	}
}
