package com.dallerio.radio70;

import android.view.View;

final class Radio94518BlinkIndicatorTask implements Runnable {
    final Radio94518 radio;

    Radio94518BlinkIndicatorTask(Radio94518 radio) {
        this.radio = radio;
    }

    // Alternates the view between visible and invisible on each run.
    @Override
    public final void run() {
        if (this.radio.timeCurrentView != null) {
            // blinkVisible is the blink phase: true shows the view and false hides it.
            // INVISIBLE keeps the view's layout space.
            if (this.radio.blinkVisible) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.radio.blinkVisible = !this.radio.blinkVisible;
        }
    }
}
