package com.dallerio.radio70;

/** Callback handles results of track lookups. */
final class Radio94522TrackInfoCallback implements TrackInfoCallback {

	final Radio94522 radio;
	final AudioItem item;

	Radio94522TrackInfoCallback(final Radio94522 radio94522,
			final AudioItem audioItem) {
		radio = radio94522;
		item = audioItem;
	}

	/**
	 * Handle request to update the info display with track details.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo result) {
		radio.removeDialog(3);
		radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.getTitle();
		// A null result leaves artist, album and year blank, but the dialog is still shown.
		if (result != null) {
			radio.trackInfoArtist = result.getArtist();
			radio.trackInfoAlbum = result.getAlbum();
			radio.trackInfoYear = result.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Track lookups carry no stream statistics.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;

		// Update the info display
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(2);
	}
}
