/*
 * Backs a list with one row per string of a resource array, using each position as the item id.
 * getView reuses or inflates a row, sets its title, clears its icon, tags it with its position and
 * asks the IconLoader to deliver that position's icon into an ImageViewTarget built for the row.
 */
package com.dallerio.radio70;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The start screen's rows: one per station title of R.array.activity_000_titles, each with its icon
 * from R.array.activity_000_icons, loaded in the background by IconLoader.
 */
public class BaseListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final String[] titles;
	private final IconLoader iconLoader;

	public BaseListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		titles = context.getResources().getStringArray(R.array.activity_000_titles);
		iconLoader = new IconLoader(new LruDrawableCache(context), context);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; inflating with attachToRoot false leaves adding the row
		// to the list itself.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.activity_000_row, parent, false);
		((TextView) view.findViewById(R.id.activity_000_title)).setText(titles[position]);
		ImageView icon = (ImageView) view.findViewById(R.id.activity_000_icon);
		// Cleared first so a reused row does not show the icon of the row it held before while the
		// new icon loads.
		icon.setImageDrawable(null);
		icon.setTag(Integer.valueOf(position));
		iconLoader.loadIcon(position, new ImageViewTarget(icon, position));
		return view;
	}
}
