/*
 * Restores the track-info scroll position: run() scrolls the given ScrollView to x 0 and the
 * activity's trackInfoScrollY, read when it runs, not at construction.
 */
package com.dallerio.radio70;

import android.widget.ScrollView;

final class Radio94517ScrollToPositionTask implements Runnable {
    final Radio94517 radio;
    final ScrollView view;

    Radio94517ScrollToPositionTask(Radio94517 parent, ScrollView scrollView) {
        this.radio = parent;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
