package com.mivorio.dev455392.app972920;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, Color.TRANSPARENT);
        } finally {
            values.recycle();
        }
    }

    /** The resource the context's theme gives the attribute, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme laid over its own. */
    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabled alpha. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            int alpha = Math.round(values.getFloat(0, 0.5f) * Color.alpha(activeColor));
            return (activeColor & 0x00FFFFFF) | (alpha << 24);
        } finally {
            values.recycle();
        }
    }
}
