/*
 * Ad network subclass whose every check reports it as unusable. The availability and show methods
 * return false, the priority and timeout queries return zero, and any slot or container passed in
 * is left untouched.
 */
package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inactive ad network placeholder.
 * Returns false for all availability checks.
 */
public final class InactiveAdNetwork extends AdNetwork {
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
