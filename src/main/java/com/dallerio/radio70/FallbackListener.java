package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;

/**
 * Told by an ad network when its ad fails, so that the next fallback network is tried.
 */
public interface FallbackListener {
	void resetFallbackIndex();

	void showNextFallback(Activity activity, View adContainer);
}
