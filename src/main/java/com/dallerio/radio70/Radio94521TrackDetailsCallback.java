package com.dallerio.radio70;

/** Callback handles results of track lookups. */
final class Radio94521TrackDetailsCallback implements TrackInfoCallback
{

	final Radio94521 radio;
	final AudioItem item;

	Radio94521TrackDetailsCallback(final Radio94521 radio94521,
			final AudioItem audioItem) {
		radio = radio94521;
		item = audioItem;
	}

	/**
	 * Handle request to update the info display with track details.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo result) {
		radio.removeDialog(3);
		radio.pendingTrackItem = null;

		radio.trackTitle = item.getTitle();
		// A null result leaves artist, album and year blank, but the dialog is still shown.
		if (result != null) {
			radio.trackArtist = result.getArtist();
			radio.trackAlbum = result.getAlbum();
			radio.trackYear = result.getYear();
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		// Track lookups carry no stream statistics.
		radio.trackShoutcast = "";
		radio.trackDescription = item.getDescription();
		radio.trackInfoScrollY = 0;

		// Update the info display
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(2);
	}
}
