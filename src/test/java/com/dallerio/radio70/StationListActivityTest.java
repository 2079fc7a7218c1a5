package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {

	@Test
	public void listsStationsWithIconsAndOpensTheChosenOne() throws Exception {
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().visible().get();
		ListView list = activity.getListView();
		assertEquals(11, list.getAdapter().getCount());
		ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.activity_000_icon);
		for (int i = 0; i < 50 && icon.getDrawable() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(icon.getDrawable());
		assertEquals("Radio 94515", ((TextView) list.getChildAt(0).findViewById(R.id.activity_000_title)).getText());

		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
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
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
