package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad listener: the events of an interstitial.
 */
public class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
