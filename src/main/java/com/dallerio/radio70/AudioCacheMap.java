/*
 * Keeps one CacheItem per URI behind synchronized methods. Getters fall back to an empty item and
 * add nothing, while every setter goes through item(), which creates a missing entry and tells the
 * listener before the field changes. The file and parcel forms write the same six fields per
 * entry, after a count and in the same order, so the readers must read them back in exactly that
 * order.
 */
package com.dallerio.radio70;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AudioCacheStore kept in memory, keyed by source URI. Setting anything on an unknown URI adds
 * the entry. It travels to AudioCacheSaver and back from AudioCacheLoader as a Parcelable and is
 * written to the cache file with writeTo/readFrom. The listener is neither parcelled nor saved.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static final String CACHE_FOLDER = "Android/data/com.dallerio.radio70/cache/audio";

	/**
	 * A LinkedHashMap keeps entries in the order they were first added, so writeTo and
	 * writeToParcel emit that order and a map read back keeps it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * onAddItem fires only when the entry is created, before the caller sets any field, so the
	 * listener sees the new URI with default values.
	 */
	private CacheItem item(String from_uri) {
		CacheItem item = items.get(from_uri);
		if (item == null) {
			item = new CacheItem();
			items.put(from_uri, item);
			if (listener != null) {
				listener.onAddItem(from_uri);
			}
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String from_uri) {
		CacheItem item = items.get(from_uri);
		// An unknown URI yields CacheItem.empty(), so isCached, getStatus and getFilePath read
		// defaults without adding an entry; only contains tells whether an entry exists.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized void setItem(String from_uri, int id, CacheState status) {
		// The id is set without its own notification; setStatus then sends onSetStatus, after
		// onAddItem when the entry is new.
		item(from_uri).id = id;
		setStatus(from_uri, status);
	}

	@Override
	public synchronized void setListener(CacheListener l) {
		listener = l;
	}

	@Override
	public synchronized boolean contains(String from_uri) {
		return items.containsKey(from_uri);
	}

	@Override
	public synchronized boolean isCached(String from_uri) {
		return getItem(from_uri).isCached();
	}

	@Override
	public synchronized CacheState getStatus(String from_uri) {
		return getItem(from_uri).getState();
	}

	@Override
	public synchronized void setProgress(String from_uri, int progress) {
		item(from_uri).progress = progress;
		if (listener != null) {
			listener.onSetProgress(from_uri, progress);
		}
	}

	@Override
	public synchronized void setStatus(String from_uri, CacheState status) {
		item(from_uri).state = status;
		if (listener != null) {
			listener.onSetStatus(from_uri, status);
		}
	}

	@Override
	public synchronized void setFilePath(String from_uri, String to_path) {
		// A null path is stored as "" because writeTo passes filePath to writeUTF, which throws
		// NullPointerException on null.
		item(from_uri).filePath = to_path != null ? to_path : "";
	}

	@Override
	public synchronized void setAvailable(String from_uri, boolean available) {
		item(from_uri).available = available;
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
	}

	@Override
	public synchronized String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public synchronized String getFileName(String uri) {
		// An entry with no recorded path has filePath "", and new File("").getName() gives "".
		return new File(getFilePath(uri)).getName();
	}

	/**
	 * The last path segment of uri (query dropped, only letters, digits, '.', '_' and '-' kept)
	 * behind the hex hash of the whole uri, so equal names from different folders or stations do
	 * not clash: "http://h/tracks/a.mp3" gives getCachePath() + "/<hash>_a.mp3".
	 */
	@Override
	public String generateFileName(String uri) {
		String name = uri;
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		// With no '/', lastIndexOf gives -1 and the whole string is kept; "a b.mp3?x=1" becomes
		// "a_b.mp3".
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hash covers the whole URI, query included, so "a.mp3?x=1" and "a.mp3?x=2" map to
		// different files.
		return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Count first, then per entry: uri, id, state name, progress, path, available.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeInt(item.id);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
			out.writeBoolean(item.available);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map; a short stream throws EOFException and an
		// unknown state name makes valueOf throw IllegalArgumentException.
		for (int i = in.readInt(); i > 0; i--) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.id = in.readInt();
			item.state = CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.filePath = in.readUTF();
			item.available = in.readBoolean();
			map.items.put(uri, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.id);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
			// The parcel carries the boolean as 1 or 0, and createFromParcel reads any non-zero
			// value as true.
			dest.writeInt(item.available ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			// Fields come back in the order writeToParcel wrote them; reading them in another
			// order would mix up ids, states and paths.
			for (int i = source.readInt(); i > 0; i--) {
				String uri = source.readString();
				CacheItem item = new CacheItem();
				item.id = source.readInt();
				item.state = CacheState.valueOf(source.readString());
				item.progress = source.readInt();
				item.filePath = source.readString();
				item.available = source.readInt() != 0;
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
