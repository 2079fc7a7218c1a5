/*
 * Scrolls the given ScrollView to trackInfoScrollY, restoring its vertical position; x is always
 * 0.
 */
package com.dallerio.radio70;

import android.widget.ScrollView;

final class Radio94516ScrollRestoreRunnable implements Runnable {
    final Radio94516 radio;
    final ScrollView scrollView;

    Radio94516ScrollRestoreRunnable(Radio94516 parent, ScrollView view) {
        this.radio = parent;
        this.scrollView = view;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
