package com.dallerio.radio70;

/** Callback for playback progress updates. */
final class Radio94522ProgressUpdater implements Runnable {

	final Radio94522 owner;

	Radio94522ProgressUpdater(final Radio94522 radio94522) {
		owner = radio94522;
	}

	/** Updates when the current track is playing. */
	@Override
	public final void run() {
		if (owner.audioService != null) {
			if (owner.seekBar != null) {
				final int position = owner.audioService.getPosition();
				// -1 means no position is available.
				if (position != -1) {
					// Update the seek bar
					owner.seekBar.setProgress(position);

					// Update the playback time text
					owner.setCurrentTimeText(TimeFormat.format(position));
				} else {
					// ProgressBar clamps the negative value to 0, so the bar shows empty alongside
					// "0:00".
					owner.seekBar.setProgress(position);
					owner.setCurrentTimeText("0:00");
				}

				// Reschedule the progress update callback
				if (owner.audioService.isPlaying()) {
					// Reposted only while playing. After a pause the updater stops until something
					// posts it again.
					owner.seekBar.postDelayed(owner.progressUpdater, 1000); // 1 second delay for next update
				}
			} else {
				// Without a seek bar, only the time text is updated.
				final int position = owner.audioService.getPosition();
				if (position != -1) {
					owner.setCurrentTimeText(TimeFormat.format(position));
				} else {
					owner.setCurrentTimeText("0:00");
				}

				// Reschedule the progress update callback
				if (owner.audioService.isPlaying()) {
					// currentTimeView must be non-null here, since it carries the repost.
					owner.currentTimeView.postDelayed(owner.progressUpdater, 1000); // 1 second delay for next update
				}
			}
		}
	}
}
