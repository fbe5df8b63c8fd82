package com.mivorio.dev455392.app972920;

import android.content.Context;

/**
 * The app's defaults for its pages: its colour and its name.
 */
public final class AppDefaults {

    private AppDefaults() {
    }

    /** The theme's primary colour. */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The app's name, which share texts fall back to; the colour does not change it. */
    public static String getDefaultName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
