/*
 * Restores the track info ScrollView to trackInfoScrollY, reading the field when run rather than
 * when constructed.
 */
package com.dallerio.radio70;

import android.widget.ScrollView;

final class Radio94515ScrollRestoreRunnable implements Runnable {
    final Radio94515 radio;
    final ScrollView scrollView;

    Radio94515ScrollRestoreRunnable(Radio94515 parent, ScrollView view) {
        radio = parent;
        scrollView = view;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
