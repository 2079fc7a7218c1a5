package com.dallerio.radio70;

import android.widget.TextView;

final class Radio94524ProgressBlinkTask implements Runnable {

    final Radio94524 activity;

    Radio94524ProgressBlinkTask(Radio94524 activity) {
        this.activity = activity;
    }

    /**
     * Each run flips visibility once, so posting it repeatedly makes the time blink. blinkVisible
     * holds the visibility to apply next.
     */
    @Override
    public void run() {

        if (activity.currentTimeView != null) {

            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(TextView.VISIBLE);

            } else {
                activity.currentTimeView.setVisibility(TextView.INVISIBLE);
            }

            activity.blinkVisible = !activity.blinkVisible;
        }
    }

}
