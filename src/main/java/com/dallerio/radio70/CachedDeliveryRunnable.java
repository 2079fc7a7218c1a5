package com.dallerio.radio70;

import android.graphics.drawable.Drawable;

/**
 * Runnable that delivers icons already in cache.
 * Invokes the callback with the cached drawable.
 */
final class CachedDeliveryRunnable implements Runnable {
    final IconLoaderTask task;
    final IconRequest request;

    /**
     * Creates CachedDeliveryRunnable with task and request.
     *
     * @param iconLoaderTask IconLoaderTask that owns this runnable
     * @param iconRequest IconRequest to deliver
     */
    CachedDeliveryRunnable(final IconLoaderTask iconLoaderTask,
            final IconRequest iconRequest) {
        super();
        task = iconLoaderTask;
        request = iconRequest;
    }

    /**
     * Retrieves the cached drawable and invokes the callback.
     */
    @Override
    public void run() {
        if (request.callback != null) {
            // The cache is read again at delivery time. If the entry was evicted after the check,
            // the callback is not called.
            final Drawable cachedDrawable = task.owner.cache
                    .getDrawable(request.iconIndex);
            if (cachedDrawable != null) {
                request.callback.onDrawableLoaded(cachedDrawable);
            }
        }
    }
}
