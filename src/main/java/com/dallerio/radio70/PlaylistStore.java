package com.dallerio.radio70;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a Playlist as JSON to an app-private file and loads it back. A playlist manager keeps one
 * store per job and may set state to CancelState.CANCELLED from the main thread while the job
 * runs on its worker thread.
 */
public class PlaylistStore {

	/** The state of the job; set to CANCELLED by the managers to cancel a load. */
	public volatile CancelState state = CancelState.PENDING;

	/** When the playlist was saved, in ms since the epoch; set by save and by load. */
	public long timestamp;

	private Playlist playlist;

	/**
	 * A store to load a playlist into.
	 */
	public PlaylistStore() {
	}

	/**
	 * A store to save playlist.
	 */
	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file. A missing file throws FileNotFoundException; an unreadable or malformed one
	 * throws IOException and leaves the store failed. A cancelled load reads nothing more.
	 */
	public void load(Context context, String filename) throws IOException {
		if (!changeState(CancelState.RUNNING))
			return;
		try {
			final InputStream in = context.openFileInput(filename);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				final byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (state == CancelState.CANCELLED)
						return;
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			final long savedAt = json.getLong("timestamp");
			final Playlist read = toPlaylist(json);
			if (changeState(CancelState.FINISHED)) {
				timestamp = savedAt;
				playlist = read;
			}
		} catch (JSONException e) {
			changeState(CancelState.FAILED);
			throw new IOException("malformed playlist file " + filename, e);
		} catch (IOException e) {
			changeState(CancelState.FAILED);
			throw e;
		} catch (IllegalArgumentException e) {
			changeState(CancelState.FAILED);
			throw new IOException("malformed playlist file " + filename, e);
		}
	}

	/**
	 * Writes the playlist to the app-private file, replacing it, and sets timestamp to now.
	 */
	public void save(Context context, String filename) throws IOException {
		changeState(CancelState.RUNNING);
		try {
			final long now = System.currentTimeMillis();
			final byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
			final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			timestamp = now;
			changeState(CancelState.FINISHED);
		} catch (JSONException e) {
			changeState(CancelState.FAILED);
			throw new IOException("cannot write playlist " + filename, e);
		} catch (IOException e) {
			changeState(CancelState.FAILED);
			throw e;
		}
	}

	/**
	 * The playlist that was loaded, or the one given to save; null if nothing was loaded.
	 */
	public Playlist getPlaylist(Context context) {
		return playlist;
	}

	private synchronized boolean changeState(CancelState next) {
		if (state == CancelState.CANCELLED)
			return false;
		state = next;
		return true;
	}

	public boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	public boolean hasFailed() {
		return state == CancelState.FAILED;
	}

	public boolean isPending() {
		return state == CancelState.PENDING;
	}

	public boolean isRunning() {
		return state == CancelState.RUNNING;
	}

	private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("timestamp", savedAt);
		json.put("id", playlist.getId());
		json.putOpt("name", playlist.getName());
		json.putOpt("owner", playlist.getOwner());
		if (playlist.getLoadMode() != null)
			json.put("loadMode", playlist.getLoadMode().name());
		json.put("playlistMode", playlist.getPlaylistMode().name());
		json.put("repeatMode", playlist.getRepeatMode().name());
		json.put("playerState", playlist.getPlayerState().name());
		json.put("currentIndex", playlist.getCurrentIndex());
		final JSONArray items = new JSONArray();
		for (AudioItem item : playlist.copyItems()) {
			final JSONObject entry = new JSONObject();
			entry.put("uri", item.getUri());
			entry.putOpt("title", item.getTitle());
			entry.putOpt("description", item.getDescription());
			entry.put("type", item.getType().name());
			items.put(entry);
		}
		json.put("items", items);
		return json;
	}

	private static Playlist toPlaylist(JSONObject json) throws JSONException {
		final JSONArray entries = json.getJSONArray("items");
		final List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < entries.length(); i++) {
			final JSONObject entry = entries.getJSONObject(i);
			items.add(new AudioItem(entry.getString("uri"), entry.optString("title", null),
					entry.optString("description", null), TrackType.valueOf(entry.getString("type"))));
		}
		final String loadMode = json.optString("loadMode", null);
		final Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items,
				loadMode != null ? PlaylistLoadMode.valueOf(loadMode) : null,
				PlaylistMode.valueOf(json.getString("playlistMode")),
				RepeatMode.valueOf(json.getString("repeatMode")), json.optString("owner", null));
		playlist.setPlayerState(PlayerState.valueOf(json.getString("playerState")));
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}
}
