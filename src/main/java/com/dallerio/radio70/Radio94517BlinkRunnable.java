package com.dallerio.radio70;

import android.view.View;

/**
 * Toggles currentTimeView between visible and invisible on each run, using blinkVisible as
 * the phase.
 */
final class Radio94517BlinkRunnable implements Runnable {
    final Radio94517 radio;

    Radio94517BlinkRunnable(Radio94517 parent) {
        this.radio = parent;
    }

    @Override
    public final void run() {
        // Does nothing, and keeps its phase, while the view is absent.
        if(this.radio.currentTimeView != null) {
            if(this.radio.blinkVisible) {
                this.radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the layout space, so nothing shifts.
                this.radio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Flipped after every run, so two runs return the view to its first state.
            this.radio.blinkVisible = !this.radio.blinkVisible;
        }

    }
}
