/*
 * Implements InterstitialHelperBase without any ad. isAvailable, initialize, show and isReady each
 * return false, and getType returns AdKind.NONE.
 */
package com.mivorio.dev455392.app972920;

import android.app.Activity;

/**
 * InterstitialHelperBase implementation that does nothing; every call reports failure.
 */
public final class NoOpFullscreenAdHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdKind.NONE;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    /**
     * Empty body: nothing needs freeing, since this helper never creates or holds an ad object.
     */
    @Override
    protected final void release() {
    }
}
