package com.dallerio.radio70;

import android.graphics.drawable.Drawable;

/**
 * Cache for loaded drawable resources.
 */
public interface DrawableCache {
    /**
     * Retrieves a cached drawable by key.
     *
     * @param key Cache key, the icon index
     * @return The cached drawable, or null if not found
     */
    Drawable getDrawable(int key);

    /**
     * Stores a drawable in the cache.
     *
     * @param key Cache key, the icon index
     * @param drawable Drawable to cache
     */
    void putDrawable(int key, Drawable drawable);

    /**
     * Checks if a drawable is in the cache.
     *
     * @param key Cache key, the icon index
     * @return true if the drawable is cached
     */
    boolean containsDrawable(int key);
}
