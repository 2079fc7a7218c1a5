package com.dallerio.radio70;

import android.graphics.drawable.Drawable;

/**
 * Cache for loaded drawable resources.
 */
public interface DrawableCache {
    /**
     * Retrieves a cached drawable by resource ID.
     *
     * @param resId Drawable resource ID
     * @return The cached drawable, or null if not found
     */
    Drawable getDrawable(int resId);

    /**
     * Stores a drawable in the cache.
     *
     * @param resId Drawable resource ID
     * @param buildDrawable Drawable to cache
     */
    void putDrawable(int resId, Drawable buildDrawable);

    /**
     * Checks if a drawable is in the cache.
     *
     * @param resId Drawable resource ID
     * @return true if the drawable is cached
     */
    boolean containsDrawable(int resId);
}
