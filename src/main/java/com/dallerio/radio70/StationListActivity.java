package com.dallerio.radio70;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The start screen: lists the stations and opens the chosen one by class name.
 */
public class StationListActivity extends SherlockListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new StyledListAdapter(this));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		ActivityLauncher.launchActivityByName(this, classes[position], titles[position]);
	}
}
