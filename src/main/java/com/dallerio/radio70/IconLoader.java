package com.dallerio.radio70;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Asynchronously loads icon drawables from resources.
 * Uses a background thread and queue to manage requests.
 */
public final class IconLoader {
    final DrawableCache cache;
    final ArrayList pendingRequests;
    final Handler mainHandler;
    final IconLoaderTask loaderTask;
    WeakReference contextRef;
    WeakReference iconArrayRef;
    private int iconArrayResId;
    Thread loaderThread;

    /**
     * Creates IconLoader with cache and context.
     *
     * @param iconCache Drawable cache for storing icons
     * @param context Context for accessing resources
     */
    IconLoader(final DrawableCache iconCache, final Context context) {
        // new Handler() binds to the calling thread's Looper, so construct this on a thread that
        // has one. Results are posted there.
        mainHandler = new Handler();
        loaderTask = new IconLoaderTask(this);
        contextRef = null;
        iconArrayRef = null;
        iconArrayResId = 0;
        loaderThread = new Thread(loaderTask);
        cache = iconCache;
        pendingRequests = new ArrayList();
        // Keeping the resource id lets reloadIcons obtain the array again after it has been
        // recycled.
        iconArrayResId = R.array.activity_000_icons;
        contextRef = new WeakReference(context);
        Resources resources = context.getResources();
        if (resources != null) {
            // Held weakly. IconLoaderTask obtains the array again when this reference comes back
            // empty.
            iconArrayRef = new WeakReference(
                    resources.obtainTypedArray(R.array.activity_000_icons));
        }
    }

    /**
     * Recycles the TypedArray holding icon resources.
     * Called when icons are no longer needed.
     */
    public void recycleIcons() {
        if (iconArrayRef != null) {
            TypedArray iconArray = (TypedArray) iconArrayRef.get();
            if (iconArray != null) {
                // A recycled TypedArray must not be read again, so the reference is dropped too.
                iconArray.recycle();
            }
            iconArrayRef = null;
        }
    }

    /**
     * Reloads icons from a new Resources instance.
     * Recycles old icons and obtains a fresh array.
     *
     * @param resources New Resources instance
     * @return The fresh array, held strongly for the caller, or null without resources
     */
    public TypedArray reloadIcons(final Resources resources) {
        // The old array is recycled before its reference is replaced, so it is released first.
        recycleIcons();
        TypedArray iconArray = null;
        if (resources != null) {
            iconArray = resources.obtainTypedArray(iconArrayResId);
            iconArrayRef = new WeakReference(iconArray);
        }
        return iconArray;
    }

    /**
     * Queues the icon at the given index of the icon array for the callback, and starts a loader
     * thread to drain the queue. A finished Thread can't be started again, and one that is
     * running may already be past its last look at the queue, so each request gets a new thread;
     * IconLoaderTask lets them drain the queue one at a time.
     *
     * @param index Index into R.array.activity_000_icons
     * @param callback Receives the drawable on this loader's handler thread
     */
    public void loadIcon(final int index, final DrawableCallback callback) {
        final IconRequest request = new IconRequest(this);
        request.iconIndex = index;
        request.callback = callback;
        synchronized (loaderTask) {
            pendingRequests.add(request);
        }
        if (loaderThread.getState() != Thread.State.NEW) {
            loaderThread = new Thread(loaderTask);
        }
        loaderThread.start();
    }
}
