package com.dallerio.radio70;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * Async target that applies loaded drawable to an ImageView.
 * Uses tag-based matching to avoid stale updates.
 */
public final class ImageViewTarget implements DrawableCallback {
    /** Soft reference to the ImageView to avoid memory leaks. */
    private final SoftReference viewRef;

    /** Resource ID tag for matching async responses. */
    private final int tagId;

    /**
     * Creates ImageViewTarget with ImageView and tag ID.
     *
     * @param imageView ImageView to apply drawable to
     * @param imageTag Tag ID to match async requests
     */
    public ImageViewTarget(final ImageView imageView, final int imageTag) {
        // A soft reference can be cleared under memory pressure, in which case the loaded drawable
        // is dropped.
        viewRef = new SoftReference(imageView);
        tagId = imageTag;
    }

    /**
     * Applies loaded drawable to the ImageView.
     * Only applies if the view's current tag matches our tag ID.
     *
     * @param loadedDrawable Drawable loaded asynchronously
     */
    @Override
    public void onDrawableLoaded(final Drawable loadedDrawable) {
        final ImageView imageView = (ImageView) viewRef.get();
        if (imageView != null) {
            final Object viewTag = imageView.getTag();
            // A missing or non-Integer tag means the view is not waiting for this load.
            if (viewTag != null && (viewTag instanceof Integer)) {
                final Integer intValue = (Integer) viewTag;
                if (intValue.intValue() == tagId) {
                    // Clearing the tag before setting the image means a second delivery for the
                    // same id is ignored.
                    imageView.setTag(null);
                    imageView.setImageDrawable(loadedDrawable);
                }
            }
        }
    }
}
