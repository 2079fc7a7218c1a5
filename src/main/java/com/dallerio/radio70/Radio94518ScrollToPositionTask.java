/*
 * Scrolls the given view to the vertical offset in radio.trackInfoScrollY. The offset is read when
 * run executes, not when the task is built.
 */
package com.dallerio.radio70;

import android.widget.ScrollView;

final class Radio94518ScrollToPositionTask implements Runnable {
    final Radio94518 radio;
    final ScrollView view;

    Radio94518ScrollToPositionTask(Radio94518 radio, ScrollView scrollView) {
        this.radio = radio;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
