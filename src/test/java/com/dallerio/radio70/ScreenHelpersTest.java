/*
 * Covers small helpers a station screen relies on: the banner hooks AdFallbackManager drives from
 * an activity's lifecycle, TimeFormat's minute:second text, PeriodicTimer's repeat, restart and
 * stop, and the About menu item's dialog.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

	/** Records the lifecycle calls AdFallbackManager passes to its banner slot. */
	static class RecordingBanner extends BannerAdProvider {
		/**
		 * Hook names in the order they arrived, compared whole so a repeated or missing call
		 * fails.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		void onCreate(Activity activity) {
			calls.add("create");
		}

		@Override
		void onResume(Activity activity) {
			calls.add("resume");
		}

		@Override
		void onPause(Activity activity) {
			calls.add("pause");
		}
	}

	@Test
	public void aScreensLifecycleReachesTheAdNetworks() throws Exception {
		RecordingBanner banner = new RecordingBanner();
		// The banner slot is a static field, so it is set with a null target; the finally block
		// puts null back so later tests don't share the recording banner.
		Field slot = AdFallbackManager.class.getDeclaredField("bannerProvider");
		slot.setAccessible(true);
		slot.set(null, banner);
		try {
			StationScreenHost host = new StationScreenHost();
			ActivityController<Radio94516> screen = Robolectric.buildActivity(Radio94516.class).setup();
			host.run();
			// Stop and destroy are driven too, but RecordingBanner overrides no hook for them, so
			// only the three recorded names can appear.
			screen.pause().stop().destroy();
			assertEquals(Arrays.asList("create", "resume", "pause"), banner.calls);
		} finally {
			slot.set(null, null);
		}
	}

	@Test
	public void timeFormatGivesMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormat.format(0));
		// Milliseconds are cut down, not rounded: 9999 ms gives 9 seconds; and 3661000 ms gives 61
		// minutes, with no hour field.
		assertEquals("0:09", TimeFormat.format(9999));
		assertEquals("1:15", TimeFormat.format(75000));
		assertEquals("61:01", TimeFormat.format(3661000));
	}

	@Test
	public void periodicTimerRepeatsUntilStoppedAndRestartsCleanly() {
		// A one-slot array lets the anonymous Runnable change the count.
		final int[] runs = new int[1];
		PeriodicTimer timer = new PeriodicTimer(new Runnable() {
			@Override
			public void run() {
				runs[0]++;
			}
		});
		timer.start();
		// A second start restarts the timer rather than doubling its rate.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * PeriodicTimer.INTERVAL_MS));
		// Three intervals give three runs, so the doubled start did not add a second schedule.
		assertEquals(3, runs[0]);
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5 * PeriodicTimer.INTERVAL_MS));
		// Five more intervals after stop add no runs.
		assertEquals(3, runs[0]);
	}

	@Test
	public void theAboutItemShowsTheAboutDialog() {
		StationScreenHost host = new StationScreenHost();
		Radio94516 screen = Robolectric.buildActivity(Radio94516.class).setup().get();
		host.run();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(screen.getString(R.string.app_name), shown.getTitle().toString());
		assertEquals(screen.getString(R.string.about_text), shown.getMessage().toString());
	}
}
