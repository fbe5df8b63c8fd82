package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter, which names the network of an extras
 * bundle in an ad request.
 */
public final class AdMobAdapter {
}
