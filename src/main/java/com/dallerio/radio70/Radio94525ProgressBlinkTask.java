package com.dallerio.radio70;

import android.widget.TextView;

final class Radio94525ProgressBlinkTask implements Runnable {

    final Radio94525 activity;

    Radio94525ProgressBlinkTask(Radio94525 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        if (activity.timeCurrent != null) {

            // Turn the current time text view on or off to make it blink.
            if (activity.blinkVisible) {
                activity.timeCurrent.setVisibility(TextView.VISIBLE);

            } else {
                activity.timeCurrent.setVisibility(TextView.INVISIBLE);
            }

            // blinkVisible flips on every run regardless of playback. It holds the visibility to apply
            // on the next run.
            activity.blinkVisible = !activity.blinkVisible;
        }


    }

}
