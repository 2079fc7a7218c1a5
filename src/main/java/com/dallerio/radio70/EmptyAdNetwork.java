/*
 * Ad network subclass that never offers an ad: isAvailable, canShow, canShowIn and tryShowInSlot
 * all return false, while getPriority and getTimeout both return zero, so nothing is ever placed
 * in a view or slot.
 */
package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Empty ad network placeholder.
 * Returns false for all availability checks.
 */
public final class EmptyAdNetwork extends AdNetwork {
    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    public boolean canShow(final Activity activity) {
        return false;
    }

    @Override
    protected boolean canShowIn(final Activity activity, final View view) {
        return false;
    }

    @Override
    public boolean tryShowInSlot(final Activity activity, final ViewGroup container, final AdSlot slot) {
        return false;
    }

    @Override
    protected int getPriority() {
        return 0;
    }

    @Override
    protected int getTimeout() {
        return 0;
    }
}
