package com.dallerio.radio70;

import android.content.pm.ResolveInfo;

/**
 * A candidate activity that ActivityRanker scores from the usage history. Sorts by score,
 * highest first.
 */
final class RankedApp implements Comparable<RankedApp> {
	final ResolveInfo info;
	float score;

	RankedApp(ResolveInfo info) {
		this.info = info;
	}

	@Override
	public int compareTo(RankedApp other) {
		return Float.compare(other.score, score);
	}
}
