package com.dallerio.radio70;

import android.widget.ScrollView;

/**
 * Posted on the track info dialog's scroll view so the saved offset is applied after layout.
 */
final class Radio94525ScrollDescriptionRunnable implements Runnable {

    final Radio94525 radio;

    final ScrollView scrollView;

    Radio94525ScrollDescriptionRunnable(Radio94525 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Only the vertical offset saved in scrollPosition is restored.
        scrollView.scrollTo(0, radio.scrollPosition);
    }

}
