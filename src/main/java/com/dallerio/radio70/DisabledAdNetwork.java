/*
 * Ad network subclass that turns down every request: each availability and show check returns
 * false, and both priority and timeout are zero. A caller that checks it before showing will never
 * display an ad through it.
 */
package com.dallerio.radio70;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Disabled ad network placeholder.
 * Returns false for all availability checks.
 */
public final class DisabledAdNetwork extends AdNetwork {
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
