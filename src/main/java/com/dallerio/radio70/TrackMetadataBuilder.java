package com.dallerio.radio70;

/**
 * Collects the tags of a track, each possibly null, into a TrackInfo.
 */
final class TrackMetadataBuilder {
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	TrackMetadataBuilder title(String title) {
		this.title = title;
		return this;
	}

	TrackMetadataBuilder artist(String artist) {
		this.artist = artist;
		return this;
	}

	TrackMetadataBuilder album(String album) {
		this.album = album;
		return this;
	}

	TrackMetadataBuilder year(String year) {
		this.year = year;
		return this;
	}

	/**
	 * @param duration milliseconds as a string, as MediaMetadataRetriever gives it
	 */
	TrackMetadataBuilder duration(String duration) {
		this.duration = duration;
		return this;
	}

	TrackMetadataBuilder genre(String genre) {
		this.genre = genre;
		return this;
	}

	TrackInfo build() {
		return new TrackInfo(title, artist, album, year, duration, genre);
	}
}
