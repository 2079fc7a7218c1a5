package com.dallerio.radio70;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the screens' action bar and handles the items of R.menu.default_options_menu. The app
 * has one theme, index 0, which the manifest applies.
 */
final class ActionBarHelper {

	private ActionBarHelper() {
	}

	static int getThemeId(Context context) {
		return 0;
	}

	/**
	 * Shows the up affordance or not, and the label string (an ActivityHelper lookup; 0 for none)
	 * as the subtitle under the screen's title.
	 */
	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int labelId) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		if (labelId != 0) {
			actionBar.setSubtitle(labelId);
		}
	}

	/**
	 * With the one theme that the manifest already applies there is nothing to change.
	 */
	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
	}

	/**
	 * Called from onStart; the one theme needs no update.
	 */
	static void updateActionBar(ActionBar actionBar, int themeId) {
	}

	/**
	 * The app's name, which the share text names when nothing is playing.
	 */
	static String getAppName(Activity activity, int themeId) {
		return activity.getString(R.string.app_name);
	}

	/**
	 * The about item shows dialog 0 (DialogFactory.create), the preferences item opens
	 * PodcastPreferences. Returns false for any other item.
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.about:
				activity.showDialog(0);
				return true;
			case R.id.preferences:
				activity.startActivity(new Intent(activity, PodcastPreferences.class));
				return true;
			default:
				return false;
		}
	}

	static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}
}
