package com.dallerio.radio70;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * LRU cache implementation for drawable resources.
 * Wraps a bitmap-based LRU cache to store drawables efficiently.
 */
public final class LruDrawableCache implements DrawableCache {
    private final LruCache lruCache;
    private WeakReference contextRef;

    /**
     * Creates an LRU cache with the given context.
     *
     * @param context Application context
     */
    public LruDrawableCache(final Context context) {
        contextRef = null;
        // Picasso's LruCache, sized from the given context.
        lruCache = new LruCache(context);
        contextRef = new WeakReference(context);
    }

    /**
     * Retrieves a drawable from the cache.
     *
     * @param key Cache key, the icon index
     * @return BitmapDrawable or null if not cached
     */
    @Override
    public Drawable getDrawable(final int key) {
        // Keys are stored as decimal strings, for example 42 becomes "42". The get, put and
        // contains methods must all use this form.
        final Bitmap bitmap = lruCache.get(Integer.toString(key));
        Resources resources = null;
        if (contextRef != null) {
            Context context = (Context) contextRef.get();
            if (context != null) {
                resources = context.getResources();
            }
        }
        BitmapDrawable bitmapDrawable = null;
        // Returns null when the context has been collected, even if the bitmap is still cached.
        if (bitmap != null && resources != null) {
            // Each call wraps the same cached bitmap in a new BitmapDrawable.
            bitmapDrawable = new BitmapDrawable(resources, bitmap);
        }
        return bitmapDrawable;
    }

    /**
     * Caches a drawable.
     * Converts drawable to bitmap if needed.
     *
     * @param key Cache key, the icon index
     * @param drawable Drawable to cache
     */
    @Override
    public void putDrawable(final int key, final Drawable drawable) {
        Bitmap drawableBitmap = null;
        // A bitmap drawable is cached by its own bitmap, without rendering.
        if (drawable instanceof BitmapDrawable) {
            drawableBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            // Drawables with no intrinsic size, such as colors reporting -1, are rendered at 1x1,
            // so createBitmap never gets a size of zero or less.
            final int safeWidth = intrinsicWidth > 0 ? intrinsicWidth : 1;

            int intrinsicHeight = drawable.getIntrinsicHeight();
            final int safeHeight = intrinsicHeight > 0 ? intrinsicHeight : 1;

            drawableBitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888);
            final Canvas bitmapCanvas = new Canvas(drawableBitmap);
            // Bounds cover the whole bitmap so the drawable fills it. This also changes the
            // drawable's own bounds.
            drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
            drawable.draw(bitmapCanvas);
        }
        if (drawableBitmap != null) {
            lruCache.set(Integer.toString(key), drawableBitmap);
        }
    }

    /**
     * Checks if a drawable is cached.
     *
     * @param key Cache key, the icon index
     * @return true if drawable is in cache
     */
    @Override
    public boolean containsDrawable(final int key) {
        // Reading through get counts as a use and can change eviction order.
        return lruCache.get(Integer.toString(key)) != null;
    }

}
