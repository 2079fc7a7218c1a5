package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The list adapter of a station screen: one row per track of its Playlist, inflated from the row
 * layout given, showing the title in android.R.id.text1 and the description in android.R.id.text2
 * (each if the row has it), and what the cache holds of it in R.id.cache_state. The row of the
 * current track is shown selected.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final Activity activity;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Activity activity, Playlist playlist, int rowLayoutId) {
		this.activity = activity;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Shows another playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = activity.getLayoutInflater().inflate(rowLayoutId, parent, false);
		final AudioItem item = getItem(position);
		final View title = row.findViewById(android.R.id.text1);
		if (title instanceof TextView)
			((TextView) title).setText(item.toString());
		final View description = row.findViewById(android.R.id.text2);
		if (description instanceof TextView)
			((TextView) description).setText(item.getDescription());
		final View cacheState = row.findViewById(R.id.cache_state);
		if (cacheState instanceof TextView)
			((TextView) cacheState).setText(describeCacheState(item.getUri()));
		row.setSelected(playlist.isCurrentIndex(position));
		return row;
	}

	/**
	 * What the cache holds of the track: cached, or the state of its download; "" for nothing.
	 */
	private String describeCacheState(String uri) {
		final AudioCacheService cache = AudioCacheService.running;
		if (cache == null || !cache.contains(uri))
			return "";
		if (cache.isCached(uri))
			return activity.getString(R.string.cache_state_cached);
		switch (cache.getStatus(uri)) {
			case QUEUED:
			case DOWNLOADING:
				return activity.getString(R.string.cache_state_downloading);
			case CANCELLED:
				return activity.getString(R.string.cache_state_cancelled);
			case ERROR:
				return activity.getString(R.string.cache_state_error);
			default:
				return "";
		}
	}
}
