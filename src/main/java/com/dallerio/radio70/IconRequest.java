package com.dallerio.radio70;

/**
 * Represents an icon loading request.
 * Contains the icon index and optional callback.
 */
final class IconRequest {
    final IconLoader loader;
    /**
     * An index into the icon TypedArray, also used as the cache key.
     */
    public int iconIndex;
    /**
     * May be null, in which case delivery skips the callback.
     */
    public DrawableCallback callback;

    /**
     * Creates IconRequest for the given loader.
     *
     * @param iconLoader IconLoader that owns this request
     */
    IconRequest(final IconLoader iconLoader) {
        loader = iconLoader;
    }

}
