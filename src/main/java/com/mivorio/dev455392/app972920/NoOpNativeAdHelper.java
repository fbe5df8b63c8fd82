/*
 * Implements BannerHelperBase with nothing to display. isAvailable, initialize and show all return
 * false, and getType reports AdKind.NONE.
 */
package com.mivorio.dev455392.app972920;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * BannerHelperBase implementation that does nothing; every call reports failure.
 */
public final class NoOpNativeAdHelper extends BannerHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity activity, View bannerContainer) {
        return false;
    }

    /**
     * Ignores its arguments and adds nothing to bannerContainer, whatever the counter value is.
     */
    @Override
    public final boolean show(Activity activity, final ViewGroup bannerContainer, int counter) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdKind.NONE;
    }
}
