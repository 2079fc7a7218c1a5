package com.dallerio.radio70;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts view animations with visibility checking.
 * Uses weak references to avoid memory leaks.
 */
final class AnimationStarter implements Runnable {
    /** Weak reference to the view to animate. */
    private final WeakReference viewRef;

    /** Animation to play on the view. */
    private final Animation animation;

    /**
     * Creates AnimationStarter with view and animation.
     *
     * @param animatedView View to animate
     * @param anim Animation to play
     */
    public AnimationStarter(final View animatedView, final Animation anim) {
        // Held weakly so the view can be collected if this runnable outlives it. run then does
        // nothing.
        viewRef = new WeakReference(animatedView);
        animation = anim;
    }

    /**
     * Starts the animation if view and animation are valid.
     * Skips views that are gone.
     */
    @Override
    public void run() {
        // Null if the view was collected before this ran.
        final View currentView = (View) viewRef.get();
        final Animation currentAnimation = animation;
        if (currentView != null && currentAnimation != null) {
            // Only start animation if the view is not gone
            if (currentView.getVisibility() != View.GONE) {
                // Invisible views still start the animation; only GONE skips it.
                currentView.startAnimation(currentAnimation);
            }
        }
    }
}
