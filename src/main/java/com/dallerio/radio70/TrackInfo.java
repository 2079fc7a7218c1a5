package com.dallerio.radio70;

/**
 * The tags read from a track; a tag the file lacks is null. Built by TrackMetadataBuilder.
 */
public final class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null, null, null);

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/**
	 * The result of a lookup that found nothing.
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
