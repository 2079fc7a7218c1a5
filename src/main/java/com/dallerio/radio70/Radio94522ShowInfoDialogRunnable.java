package com.dallerio.radio70;

/** Show the Current Track Info dialog on the UI thread. */
final class Radio94522ShowInfoDialogRunnable implements Runnable {

	final Radio94522 radio;
	final AudioItem item;

	Radio94522ShowInfoDialogRunnable(final Radio94522 radio94522,
			final AudioItem audioItem) {
		radio = radio94522;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		// Unlike the callbacks, the task is cleared before the track fields are set.
		radio.trackInfoTask = null;

		// Update the Current Track Info
		radio.trackInfoTitle = item.getTitle();
		// Only title and description come from the item; the rest stays blank until a lookup fills
		// it.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;

		// Display the Current Track Info dialog
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
