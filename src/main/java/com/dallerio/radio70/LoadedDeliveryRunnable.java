package com.dallerio.radio70;

import android.graphics.drawable.Drawable;

/**
 * Runnable that delivers icons freshly loaded from resources.
 * Invokes the callback with the loaded drawable.
 */
final class LoadedDeliveryRunnable implements Runnable {
    final IconLoaderTask task;
    final IconRequest request;
    final Drawable drawable;

    /**
     * Creates LoadedDeliveryRunnable with task, request, and drawable.
     *
     * @param iconLoaderTask IconLoaderTask that owns this runnable
     * @param iconRequest IconRequest to deliver
     * @param iconDrawable Loaded drawable
     */
    LoadedDeliveryRunnable(final IconLoaderTask iconLoaderTask,
            final IconRequest iconRequest, final Drawable iconDrawable) {
        super();
        task = iconLoaderTask;
        request = iconRequest;
        drawable = iconDrawable;
    }

    /**
     * Invokes the callback with the loaded drawable.
     */
    @Override
    public void run() {
        if (request.callback != null) {
            // Delivers the drawable captured at load time, so delivery does not depend on the
            // cache still holding it. A null callback delivers nothing.
            request.callback.onDrawableLoaded(drawable);
        }
    }
}
