package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request; the stand-in interstitial reads nothing
 * from it.
 */
public final class AdRequest {

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
