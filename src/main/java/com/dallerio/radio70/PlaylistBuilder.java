package com.dallerio.radio70;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from a station's four parallel track arrays (files, titles, descriptions,
 * types), either on the screen (setTracks with the array resource ids) or in the playlist manager
 * (addTracks with the arrays read). The build can be cancelled from another thread.
 */
public class PlaylistBuilder {

	private volatile CancelState state = CancelState.PENDING;

	private String id;
	private String name;
	private PlaylistLoadMode loadMode;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String owner;
	private final List<String[]> trackArrays = new ArrayList<String[]>();

	/**
	 * A builder for a screen; the id is given with setId.
	 */
	public PlaylistBuilder(Context context) {
	}

	/**
	 * A builder for a new playlist with the id and name of an existing one.
	 */
	public PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Sets the id, which is also the asset folder of the tracks, e.g.
	 * "Radio94517/radio_playlist_464011_378700_94517".
	 */
	public PlaylistBuilder setId(String id) {
		this.id = id;
		return this;
	}

	/**
	 * Adds the tracks of the four string array resources, one track per index.
	 */
	public PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId) {
		final Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	/**
	 * Adds the tracks of four parallel arrays, one track per index; the types are TrackType names.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
			String[] types) {
		trackArrays.add(files);
		trackArrays.add(titles);
		trackArrays.add(descriptions);
		trackArrays.add(types);
		return this;
	}

	public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
		this.loadMode = loadMode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	/**
	 * Sets the class name of the screen the playlist belongs to.
	 */
	public PlaylistBuilder setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	/**
	 * Builds the playlist. Returns null if the build was cancelled or failed: arrays of different
	 * lengths, or a type that is no TrackType name.
	 */
	public Playlist build() {
		if (!changeState(CancelState.RUNNING))
			return null;
		final List<AudioItem> items = new ArrayList<AudioItem>();
		try {
			for (int a = 0; a < trackArrays.size(); a += 4) {
				final String[] files = trackArrays.get(a);
				final String[] titles = trackArrays.get(a + 1);
				final String[] descriptions = trackArrays.get(a + 2);
				final String[] types = trackArrays.get(a + 3);
				if (titles.length != files.length || descriptions.length != files.length
						|| types.length != files.length) {
					throw new IllegalArgumentException("track arrays differ in length");
				}
				for (int i = 0; i < files.length; i++) {
					if (state == CancelState.CANCELLED)
						return null;
					items.add(new AudioItem(files[i], titles[i], descriptions[i],
							TrackType.valueOf(types[i])));
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			changeState(CancelState.FAILED);
			return null;
		}
		if (!changeState(CancelState.FINISHED))
			return null;
		return new Playlist(id, name, items, loadMode, playlistMode, repeatMode, owner);
	}

	private synchronized boolean changeState(CancelState end) {
		if (state == CancelState.CANCELLED)
			return false;
		state = end;
		return true;
	}

	public synchronized void cancel() {
		state = CancelState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	public boolean isPending() {
		return state == CancelState.PENDING;
	}

	public boolean isRunning() {
		return state == CancelState.RUNNING;
	}
}
