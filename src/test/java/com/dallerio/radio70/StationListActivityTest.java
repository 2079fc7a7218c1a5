/*
 * Checks the station list screen: its eleven rows with title, icon and a top, middle or bottom
 * background, and opening the chosen station's class. Also covers ActivityLauncher's
 * start-by-name, which starts StationListActivity with CLEAR_TOP and, for a name it cannot open,
 * starts nothing and shows a toast naming it. One test runs IconLoader directly after
 * recycleIcons.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {

	@Test
	public void listsStationsWithIconsAndOpensTheChosenOne() throws Exception {
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().visible().get();
		ListView list = activity.getListView();
		assertEquals(11, list.getAdapter().getCount());
		ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.activity_000_icon);
		// The icon may not be set yet: poll up to 50 × 20 ms, one second, idling the main looper
		// each time so a finished load can reach the view.
		for (int i = 0; i < 50 && icon.getDrawable() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(icon.getDrawable());
		assertEquals("Radio 94515", ((TextView) list.getChildAt(0).findViewById(R.id.activity_000_title)).getText());

		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Row 0 starts the Radio94515 screen by its class in this package.
		assertEquals("com.dallerio.radio70.Radio94515", started.getComponent().getClassName());
	}

	@Test
	public void launchByNameStartsAnActivityClassAndIgnoresAnUnknownOne() {
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
		ActivityLauncher.launchActivityByName(activity, "NoSuchScreen", "none");
		assertNull(shadowOf(activity).getNextStartedActivity());
		ActivityLauncher.launchActivityByName(activity, "StationListActivity", "Radio 70");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(StationListActivity.class.getName(), started.getComponent().getClassName());
		// Masked, so other flags on the intent don't matter.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void rowsTakeTheTopMiddleAndBottomBackgrounds() {
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
		ListAdapter adapter = activity.getListAdapter();
		ListView list = activity.getListView();
		// Eleven rows: row 0 takes the top background, row 10, the last, the bottom one, and row 5
		// a middle one; each call passes no view to reuse.
		assertEquals(R.drawable.selector_panel_list_top_000, shadowOf(adapter.getView(0, null, list).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.selector_panel_list_middle_000, shadowOf(adapter.getView(5, null, list).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.selector_panel_list_bottom_000, shadowOf(adapter.getView(10, null, list).getBackground()).getCreatedFromResId());
	}

	@Test
	public void anIconRequestAfterRecycleIconsStillLoads() throws Exception {
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
		IconLoader loader = new IconLoader(new LruDrawableCache(activity), activity);
		// Icons are recycled before any load, and a load after that must still deliver a drawable.
		loader.recycleIcons();
		Drawable[] loaded = new Drawable[1];
		loader.loadIcon(0, drawable -> loaded[0] = drawable);
		// Waits up to 2 s for the loader thread, then idles the main looper in case the callback
		// is posted there.
		loader.loaderThread.join(2000);
		ShadowLooper.idleMainLooper();
		assertNotNull(loaded[0]);
	}

	@Test
	public void launchByNameReportsAScreenThatCannotBeOpened() {
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
		ActivityLauncher.launchActivityByName(activity, "NoSuchScreen", "none");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("NoSuchScreen"));
		// IconLoader is a class in this package but is built with two arguments, as in the recycle
		// test above.
		ActivityLauncher.launchActivityByName(activity, "IconLoader", "no plain constructor");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("IconLoader"));
		// The nested class is named with its $ binary name.
		ActivityLauncher.launchActivityByName(activity, "StationListActivityTest$FailingScreen", "failing");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("FailingScreen"));
	}

	/**
	 * A plain class, not an Activity, whose runIntent always throws.
	 */
	public static class FailingScreen {
		void runIntent(Activity parent) {
			throw new IllegalStateException("cannot open");
		}
	}
}
