package com.mivorio.dev455392.app972920;

import android.content.Context;

/**
 * The ad settings that ship with the app (res/values/strings_web.xml).
 */
public final class AdSettings {
    /** Ad formats: the banner-type helper AdHelper makes. */
    public static final int FORMAT_BANNER = 0;
    public static final int FORMAT_NATIVE = 1;
    public static final int FORMAT_PANEL = 2;
    public static final int FORMAT_POPUP = 3;

    /** Interstitial formats: the interstitial-type helper AdHelper makes when no ad network serves one. */
    public static final int INTERSTITIAL_FORMAT_INTERSTITIAL = 0;
    public static final int INTERSTITIAL_FORMAT_FULLSCREEN = 1;
    public static final int INTERSTITIAL_FORMAT_VIDEO = 2;

    private AdSettings() {
    }

    public static int getAdFormat(Context context) {
        return context.getResources().getInteger(R.integer.ad_format);
    }

    /** One of the AdKind values. */
    public static int getAdKind(Context context) {
        return context.getResources().getInteger(R.integer.ad_kind);
    }

    public static int getInterstitialFormat(Context context) {
        return context.getResources().getInteger(R.integer.ad_interstitial_format);
    }

    public static boolean canShowPersonalizedAds(Context context) {
        return context.getResources().getBoolean(R.bool.ad_personalized);
    }
}
