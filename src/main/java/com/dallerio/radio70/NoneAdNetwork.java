/*
 * Ad network subclass standing for the no-ads state: every availability and show method returns
 * false, and priority and timeout are both zero. Its arguments, whether activity, view, container
 * or slot, are ignored and no ad is shown.
 */
package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * No ads disabled state.
 * Indicates that the ad network is not available.
 */
public final class NoneAdNetwork extends AdNetwork {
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
