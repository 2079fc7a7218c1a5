/*
 * Ad network subclass that accepts no work. isAvailable, canShow, canShowIn and tryShowInSlot each
 * answer false, and getPriority and getTimeout each answer zero, so callers consulting it never
 * receive an ad.
 */
package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stub ad network placeholder.
 * Returns false for all availability checks.
 */
public final class StubAdNetwork extends AdNetwork {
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
