package com.mivorio.dev455392.app972920;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad helper that shows its ad inside a page's ad container (banner, native, panel, popup).
 */
public abstract class BannerHelperBase {
    protected abstract boolean isAvailable();

    protected abstract boolean initialize(Activity activity, View bannerContainer);

    /**
     * Shows the ad in the container; counter counts the ads shown before.
     */
    public abstract boolean show(Activity activity, ViewGroup bannerContainer, int counter);

    /** One of the AdKind values. */
    protected abstract int getType();
}
