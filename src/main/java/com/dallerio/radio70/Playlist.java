package com.dallerio.radio70;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An in-memory list of AudioItems with a current index, player state, play order and repeat
 * rule. One instance is shared by reference between a station screen, the AudioService and the
 * station's playlist manager. The id is also the asset folder of the playlist's files.
 * Instances come from PlaylistBuilder.build() and PlaylistStore.getPlaylist(Context).
 */
public class Playlist {

	private final String id;
	private final String name;
	private final List<AudioItem> items;
	private final PlaylistLoadMode loadMode;
	private final String owner;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	private PlayerState playerState = PlayerState.Stopped;
	private int currentIndex = -1;
	/** Indexes played before the current one in SHUFFLE order, for moveToPrevious. */
	private final List<Integer> shuffleHistory = new ArrayList<Integer>();
	private final Random random = new Random();

	Playlist(String id, String name, List<AudioItem> items, PlaylistLoadMode loadMode,
			PlaylistMode playlistMode, RepeatMode repeatMode, String owner) {
		this.id = id;
		this.name = name;
		this.items = new ArrayList<AudioItem>(items);
		this.loadMode = loadMode;
		this.playlistMode = (playlistMode != null) ? playlistMode : PlaylistMode.SEQUENTIAL;
		this.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
		this.owner = owner;
	}

	/**
	 * Called before the playlists are compared; there is nothing to prepare.
	 */
	public static void prepare() {
	}

	/**
	 * True if both arrays have entries, one per track, so that the manager builds the list.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesResId);
		final String[] files = resources.getStringArray(filesResId);
		return (types.length > 0) && (types.length == files.length);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PlaylistLoadMode getLoadMode() {
		return loadMode;
	}

	/**
	 * The class name of the screen that built the playlist.
	 */
	public String getOwner() {
		return owner;
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public synchronized AudioItem getItem(int index) {
		return items.get(index);
	}

	public synchronized String getItemUri(int index) {
		return items.get(index).getUri();
	}

	/**
	 * Index of the first item that is the same as item, or -1.
	 */
	public synchronized int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	/**
	 * Index of the first item with this uri, or -1.
	 */
	public synchronized int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * The current index, or -1 if there is none.
	 */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Sets the current index; an index outside the list means none (-1).
	 */
	public synchronized void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
		shuffleHistory.clear();
	}

	public synchronized boolean isCurrentIndex(int index) {
		return (index != -1) && (index == currentIndex);
	}

	/**
	 * The current item, or null if there is none.
	 */
	public synchronized AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public synchronized PlayerState getPlayerState() {
		return playerState;
	}

	public synchronized void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public synchronized PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public synchronized void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		shuffleHistory.clear();
	}

	public synchronized RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public synchronized void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	/**
	 * Moves to the next track. A COMPLETED move stays on the current track under ONE_TRACK. In
	 * SHUFFLE order the next track is another one at random. In SEQUENTIAL order the move past the
	 * last track goes back to the first under ALL_TRACKS or when MANUAL; otherwise the end is
	 * reached and the index stays. With no current track the move goes to the first one.
	 * 
	 * @return false if there is no next track (empty list, or the end was reached)
	 */
	public synchronized boolean moveToNext(AdvanceReason reason) {
		final int count = items.size();
		if (count == 0)
			return false;
		if (currentIndex == -1) {
			currentIndex = (playlistMode == PlaylistMode.SHUFFLE) ? random.nextInt(count) : 0;
			return true;
		}
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		if (playlistMode == PlaylistMode.SHUFFLE) {
			int next = currentIndex;
			if (count > 1) {
				next = random.nextInt(count - 1);
				if (next >= currentIndex)
					next++;
			}
			shuffleHistory.add(currentIndex);
			currentIndex = next;
			return true;
		}
		if (currentIndex + 1 < count) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track: in SHUFFLE order the one played before, else the one before in
	 * the list, going round from the first to the last.
	 */
	public synchronized void moveToPrevious() {
		final int count = items.size();
		if (count == 0)
			return;
		if (playlistMode == PlaylistMode.SHUFFLE && !shuffleHistory.isEmpty()) {
			currentIndex = shuffleHistory.remove(shuffleHistory.size() - 1);
		}
		else if (currentIndex <= 0) {
			currentIndex = count - 1;
		}
		else {
			currentIndex--;
		}
	}

	/**
	 * True if other is the same playlist, that is one with the same id.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return (other != null) && (id == null ? other.id == null : id.equals(other.id));
	}

	/**
	 * True if other is this playlist or one with the same id and the same items in the same order.
	 */
	public boolean contentEquals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof Playlist))
			return false;
		final Playlist playlist = (Playlist) other;
		if (!isSamePlaylist(playlist))
			return false;
		final List<AudioItem> others = playlist.copyItems();
		final List<AudioItem> own = copyItems();
		if (own.size() != others.size())
			return false;
		for (int i = 0; i < own.size(); i++) {
			if (!own.get(i).isSameAs(others.get(i)))
				return false;
		}
		return true;
	}

	synchronized List<AudioItem> copyItems() {
		return new ArrayList<AudioItem>(items);
	}
}
