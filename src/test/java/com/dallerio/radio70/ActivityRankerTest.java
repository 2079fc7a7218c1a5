/*
 * Checks that ActivityRanker scores candidate apps from a usage history in which later entries
 * weigh more, and reorders the candidate list by score, highest first.
 */
package com.dallerio.radio70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityRankerTest {

	private static RankedApp candidate(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		return new RankedApp(info);
	}

	private static ActivityTimeWeight use(String packageName, float weight) {
		return new ActivityTimeWeight(new ComponentName(packageName, packageName + ".Main"), 0L, weight);
	}

	@Test
	public void ranksByHistoryWithNewerUsesWeighingMore() {
		RankedApp a = candidate("a");
		RankedApp b = candidate("b");
		RankedApp c = candidate("c");
		List<RankedApp> apps = new ArrayList<RankedApp>(Arrays.asList(a, b, c));
		// Oldest first. The unknown package at the end costs the others no decay.
		List<ActivityTimeWeight> history = Arrays.asList(use("a", 1f), use("b", 1f), use("b", 1f),
				use("c", 1f), use("x", 5f));
		ActivityRanker ranker = new ActivityRanker(null);

		// The asserted scores are those of a single pass, so a second update with the same history
		// must replace the scores rather than add to them.
		ranker.update(apps, history);
		ranker.update(apps, history);

		// Working back from the newest known entry, each step multiplies the weight by 0.95: c
		// gets 1, b gets 0.95 + 0.9025 = 1.8525 and a gets 0.857375, so the expected order is b,
		// c, a.
		assertEquals(1f, c.score, 0f);
		assertEquals(0.95f + 0.95f * 0.95f, b.score, 1e-6f);
		assertEquals(0.95f * 0.95f * 0.95f, a.score, 1e-6f);
		assertSame(b, apps.get(0));
		assertSame(c, apps.get(1));
		assertSame(a, apps.get(2));
	}
}
