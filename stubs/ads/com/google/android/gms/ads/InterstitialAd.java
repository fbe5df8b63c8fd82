package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK's interstitial (the SDK is served by no registry here).
 * It serves no ad: a load gives an empty interstitial, and show() opens it and closes it again a
 * second later, as a user would, so the app's helper runs its whole path, the audio's pause and
 * resume included.
 */
public final class InterstitialAd {
    static final long SHOWN_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            listener.onAdOpened();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClosed();
                }
            }, SHOWN_MILLIS);
        }
    }
}
