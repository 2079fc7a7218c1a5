package com.dallerio.radio70;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist, from the four parallel track arrays of a station: file (the uri, also
 * the cache key), title, description and type. Album, artist and year have no source in the
 * arrays and stay null. Instances come from PlaylistBuilder, PlaylistStore and empty().
 */
public class AudioItem implements Parcelable {

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The sentinel item used where no real item is current; it is never the same as a real item.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	/**
	 * Null-safe comparison of two items.
	 */
	public static boolean isSame(AudioItem first, AudioItem second) {
		if (first == second)
			return true;
		return (first != null) && first.isSameAs(second);
	}

	/**
	 * True if other has the same uri, title and type.
	 */
	public boolean isSameAs(AudioItem other) {
		if (other == null)
			return false;
		return equal(uri, other.uri) && equal(title, other.title) && (type == other.type);
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAlbum() {
		return null;
	}

	public String getArtist() {
		return null;
	}

	public String getYear() {
		return null;
	}

	public TrackType getType() {
		return type;
	}

	/**
	 * True if the uri is a web address, which is then shown after the title and shared.
	 */
	public boolean hasLink() {
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * True if the file is in the assets, under the playlist's folder.
	 */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * True if the file may be downloaded to the audio cache.
	 */
	public boolean isCacheable() {
		return type == TrackType.FILE;
	}

	@Override
	public String toString() {
		return (title != null && title.length() > 0) ? title : uri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
