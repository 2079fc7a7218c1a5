package com.dallerio.radio70;

import android.graphics.drawable.Drawable;

/**
 * Callback for asynchronous drawable loading operations.
 * Receives the loaded drawable.
 */
public interface DrawableCallback {
    /**
     * Called when a drawable has been loaded.
     *
     * @param loadedDrawable The loaded drawable resource
     */
    void onDrawableLoaded(Drawable loadedDrawable);
}
