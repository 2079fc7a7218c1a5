/*
 * Toggles the activity's current-time view between visible and invisible on each run, keeping the
 * phase in the shared blinkVisible flag.
 */
package com.dallerio.radio70;

import android.widget.TextView;

final class Radio94523ProgressBlinkTask implements Runnable {

    final Radio94523 activity;

    Radio94523ProgressBlinkTask(Radio94523 activity) {
        this.activity = activity;
    }

    /**
     * Each run flips visibility once, so running it repeatedly makes the time blink.
     */
    @Override
    public void run() {

        // With no time view, blinkVisible is not flipped, so the next run applies the same state.
        if (activity.currentTimeView != null) {

            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(TextView.VISIBLE);

            } else {
                activity.currentTimeView.setVisibility(TextView.INVISIBLE);
            }

            // Visible is applied when the flag is true, then it flips, so runs alternate.
            activity.blinkVisible = !activity.blinkVisible;
        }
    }

}
