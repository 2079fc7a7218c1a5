/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, read when the task runs rather
 * than when it is built.
 */
package com.dallerio.radio70;

import android.widget.ScrollView;

final class Radio94523ScrollToPositionTask implements Runnable {

    final Radio94523 radio;

    final ScrollView scrollView;

    Radio94523ScrollToPositionTask(Radio94523 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Only the vertical offset saved in trackInfoScrollY is restored.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

}
