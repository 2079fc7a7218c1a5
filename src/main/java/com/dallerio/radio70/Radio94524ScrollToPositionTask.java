/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, horizontally at 0; the offset
 * is read when the task runs, not when it is built.
 */
package com.dallerio.radio70;

import android.widget.ScrollView;

final class Radio94524ScrollToPositionTask implements Runnable {

    final Radio94524 radio;

    final ScrollView scrollView;

    Radio94524ScrollToPositionTask(Radio94524 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

}
