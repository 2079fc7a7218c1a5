package com.dallerio.radio70;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Runnable that loads icons in the background.
 * Processes requests from the queue one at a time.
 */
final class IconLoaderTask implements Runnable {
    final IconLoader owner;

    /**
     * Creates IconLoaderTask with owner.
     *
     * @param iconLoader IconLoader that owns this task
     */
    IconLoaderTask(final IconLoader iconLoader) {
        super();
        owner = iconLoader;
    }

    /**
     * Runs the icon loading loop.
     * Processes requests from the queue, loading icons and
     * delivering them via callbacks.
     */
    @Override
    public void run() {
        // Synchronizes on this task, so overlapping runs drain the queue one at a time.
        synchronized (this) {
            // Loop until the request queue is empty...
            while (owner.pendingRequests.size() > 0) {
                // Takes from the front, so requests are handled in the order they were added.
                final IconRequest request =
                        (IconRequest) owner.pendingRequests.remove(0);
                if (request != null) {
                    Drawable drawable;
                    // Check to see if it exists in the cache!
                    if (owner.cache.containsDrawable(request.iconIndex) && owner.cache
                            .getDrawable(request.iconIndex) != null) {
                        // On a cache hit, the drawable is read again on the handler thread at
                        // delivery and dropped if it was evicted meanwhile.
                        owner.mainHandler
                                .post(new CachedDeliveryRunnable(this, request));
                    } else {
                        // Look up the context and the icon array...
                        android.content.Context context = null;
                        if (owner.contextRef != null) {
                            context = (android.content.Context) owner.contextRef
                                    .get();
                        }

                        TypedArray iconArray = null;
                        if (owner.iconArrayRef != null) {
                            iconArray = (TypedArray) owner.iconArrayRef
                                    .get();
                        }
                        // The array is held weakly and may have been collected, so it is obtained
                        // again from the context's resources.
                        if (iconArray == null) {
                            // Reload the icon array from the context's
                            // resources, if the context is still alive...
                            if (context != null) {
                                final Resources resources = context
                                        .getResources();
                                // reloadIcons recycles any old array before obtaining a fresh one,
                                // and returns it, so a collection can't empty the weak reference
                                // before it is read.
                                iconArray = owner.reloadIcons(resources);
                            }
                        }

                        if (context != null && iconArray != null
                                && request != null) {
                            // Negative indices, indices at or above 16777215, and indices at or
                            // past the array length are skipped. For example, with 10 icons only
                            // indices 0 to 9 load.
                            if (request.iconIndex >= 0
                                    && request.iconIndex < 16777215) {
                                if (request.iconIndex < iconArray.length()) {
                                    try {
                                        drawable = iconArray
                                                .getDrawable(
                                                        request.iconIndex);
                                        // A null drawable is neither cached nor delivered, so the
                                        // callback never fires.
                                        if (drawable != null) {
                                            // Cached before posting, so a later request for the
                                            // same index takes the cache path.
                                            owner.cache.putDrawable(
                                                    request.iconIndex, drawable);
                                            // Delivered on the handler's thread, not on this
                                            // background thread.
                                            owner.mainHandler.post(new LoadedDeliveryRunnable(
                                                    this, request, drawable));
                                        }
                                    } catch (Resources.NotFoundException e) {
                                        // Missing icon resources are skipped
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
