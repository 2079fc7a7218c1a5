/*
 * List adapter that sets each row's background from its position. It uses a plain selector when
 * styling is off or no rows are visible, and top then middle pieces when stretched. Otherwise it
 * uses single, top, middle or bottom pieces, so the rows look like one panel.
 */
package com.dallerio.radio70;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class StyledListAdapter extends BaseListAdapter {

	private int styleMode = 1;
	private int visibleRows = 3;
	private boolean stretched;

	private int defaultBackground = R.drawable.dash_list_selector_holo_light_000;
	
	private int stretchedTopBackground = R.drawable.selector_panel_list_top_when_stretched_000;
	private int stretchedMiddleBackground = R.drawable.selector_panel_list_middle_when_stretched_000;

	private int singleBackground = R.drawable.selector_panel_list_single_000;

	private int topBackground = R.drawable.selector_panel_list_top_000;
	private int middleBackground = R.drawable.selector_panel_list_middle_000;
	private int bottomBackground = R.drawable.selector_panel_list_bottom_000;

	public StyledListAdapter(Context context) {
		super(context);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);

		// When the base adapter returns no view, no background is set and null is passed on.
		if (view != null) {
			if (this.styleMode == 0 || this.visibleRows == 0)
				view.setBackgroundResource(this.defaultBackground);
			else {

				// When stretched, no bottom piece is used; every row after the first gets the
				// middle background.
				if (this.stretched) {
					if (position == 0)
						view.setBackgroundResource(this.stretchedTopBackground);
					else
						view.setBackgroundResource(this.stretchedMiddleBackground);
				} else {
					// Example: with three rows, positions 0, 1 and 2 get top, middle and bottom.
					// With one row, position 0 gets the single background instead.
					if (position == 0) {
						if (super.getCount() == 1)
							view.setBackgroundResource(this.singleBackground);
						else
							view.setBackgroundResource(this.topBackground);
					} else if (position == super.getCount() - 1)
						view.setBackgroundResource(this.bottomBackground);
					else
						view.setBackgroundResource(this.middleBackground);
				}

			}
		}

		return view;
	}

}
