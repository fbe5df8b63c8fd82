package com.mivorio.dev455392.app972920;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * The pages' way to their ads. Makes the app's two ad helpers from the settings that ship with
 * the app (AdSettings): the banner-type helper by the ad format, the interstitial-type helper by
 * the ad kind.
 */
public final class AdHelper {
    static BannerHelperBase bannerHelper;
    static InterstitialHelperBase interstitialHelper;
    private static boolean personalizedAds;
    private static int adsShown;

    private AdHelper() {
    }

    /**
     * Loads the page's content ad into its ad container.
     */
    public static void loadAd(Activity activity, ViewGroup adContainer, AdConfig.Placement placement) {
        createHelpers(activity);
        // The interstitial is loaded early, so that it is ready when it is shown
        if (interstitialHelper.isAvailable() && !interstitialHelper.isReady()) {
            interstitialHelper.initialize(activity);
        }
        if (bannerHelper.isAvailable() && bannerHelper.initialize(activity, adContainer)
                && bannerHelper.show(activity, adContainer, adsShown)) {
            adsShown++;
        }
    }

    /**
     * Things that should be done when returning from the background: a loaded interstitial is
     * dropped, so a fresh one is loaded for the next show.
     */
    public static void resume() {
        if (interstitialHelper != null) {
            interstitialHelper.reset();
        }
    }

    /**
     * Whether ads may be personalized, as the settings say; nothing asks the user.
     */
    public static boolean canShowPersonalizedAds() {
        return personalizedAds;
    }

    private static void createHelpers(Context context) {
        if (interstitialHelper == null) {
            interstitialHelper = createInterstitialHelper(AdSettings.getAdKind(context), context);
        }
        if (bannerHelper != null) {
            return;
        }
        personalizedAds = AdSettings.canShowPersonalizedAds(context);

        switch (AdSettings.getAdFormat(context)) {
            case AdSettings.FORMAT_NATIVE:
                bannerHelper = new NoOpNativeAdHelper();
                break;
            case AdSettings.FORMAT_PANEL:
                bannerHelper = new NoOpPanelAdHelper();
                break;
            case AdSettings.FORMAT_POPUP:
                bannerHelper = new NoOpPopupAdHelper();
                break;
            default:
                bannerHelper = new NoOpBannerAdHelper();
                break;
        }
    }

    private static InterstitialHelperBase createInterstitialHelper(int kind, Context context) {
        switch (kind) {
            case AdKind.ADMOB:
                return new AdMobInterstitialHelper(context.getString(R.string.ad_admob_interstitial_unit_id));
            default:
                // AdKind.NONE: a helper of the interstitial format that shows nothing.
                switch (AdSettings.getInterstitialFormat(context)) {
                    case AdSettings.INTERSTITIAL_FORMAT_FULLSCREEN:
                        return new NoOpFullscreenAdHelper();
                    case AdSettings.INTERSTITIAL_FORMAT_VIDEO:
                        return new NoOpVideoAdHelper();
                    default:
                        return new NoOpInterstitialHelper();
                }
        }
    }
}
