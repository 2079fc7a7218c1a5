package com.dallerio.radio70;

/** Show the Current Track Info dialog on the UI thread. */
final class Radio94521ShowInfoDialogRunnable implements Runnable {

	final Radio94521 radio;
	final AudioItem item;

	Radio94521ShowInfoDialogRunnable(final Radio94521 radio94521,
			final AudioItem audioItem) {
		radio = radio94521;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		// Unlike the callbacks, the task is cleared before the track fields are set.
		radio.trackInfoTask = null;

		// Update the Current Track Info
		radio.trackTitle = item.getTitle();
		// Only title and description come from the item; the rest stays blank until a lookup fills it.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.getDescription();
		radio.trackInfoScrollY = 0;

		// Display the Current Track Info dialog
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
