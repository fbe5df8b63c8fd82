/*
 * Loads and shows an AdMob interstitial for one ad unit and pauses app audio while it is on
 * screen. initialize creates an InterstitialAd, attaches a listener and starts an asynchronous
 * load with a request from buildAdRequest. isReady and show depend on that load having finished.
 * show stores the activity and a broadcast manager in base-class fields, asks AudioService to
 * pause and displays the ad. When the ad closes, the listener asks the service to resume any
 * paused item, clears that shared state and drops the ad, so initialize must run again before the
 * next show.
 */
package com.mivorio.dev455392.app972920;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Interstitial ad helper for AdMob.
 */
public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * AdMob ad unit ID given to setAdUnitId; set only by the constructor.
     */
    private String unitId;

    public AdMobInterstitialHelper(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Reports AdMob as usable whatever the device or activity state.
     */
    @Override
    protected final boolean isAvailable() {
        return true;
    }

    /**
     * Current interstitial. It is null before initialize, after the ad closes, after a failed
     * load, and after release or reset; isReady and show read it.
     */
    InterstitialAd interstitialAd;

    /**
     * Adds each of the given test device IDs to the builder.
     * @param builder AdRequest.Builder to use
     * @param testDevices List of String test device IDs
     * @return The same AdRequest.Builder
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        // A null builder comes back as null and an empty list leaves the builder unchanged;
        // otherwise each ID is added in list order. testDevices must not be null, because isEmpty
        // is called on it whenever builder is non-null.
        if (builder != null && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder.addTestDevice(testDevices.get(i));
            }
        }

        return builder;
    }

    /**
     * Builds a new request on each call from the fixed test device IDs, any IDs parsed from
     * rawIdList, and the non-personalized flag when AdHelper.canShowPersonalizedAds returns false.
     */
    private static AdRequest buildAdRequest() {
        // Initialize the ad request builder
        AdRequest.Builder builder = new AdRequest.Builder();

        // Include the known test device IDs
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        // builder is non-null, so addTestDevices hands back the same builder object with the fixed
        // list added.
        AdRequest.Builder updatedBuilder = addTestDevices(builder, Arrays.asList(new String[]{"C3A07D917FB812C0D983BB0E8D5D9AF5","54ECB63777CA3A9837821C6F65597541","39AC1E0681DF6192A1296E1C7D59C841","EE6ADD045A3DB3B101625D6445959A80","62D023E4E59CB4BA182D1FE9D285D0E5","227AC149C3E11155016989EEA03C7765","40D0E80D3564CD8BAB1502DD480FCC84","E478379C828DDE4B9ED70FA2DF3EA108","C51A0605F37ACDBBE2B50644DF698F1B"}));

        // Include any additional comma-separated test device IDs
        String rawIdList = "";
        if (!rawIdList.isEmpty()) {
            // Splitting on a comma plus any surrounding whitespace trims each ID, so "ID1 , ID2"
            // yields ["ID1", "ID2"].
            updatedBuilder = addTestDevices(updatedBuilder, rawIdList.isEmpty() ? new ArrayList<String>() : Arrays.asList(rawIdList.split("\\s*,\\s*")));
        }

        if (!AdHelper.canShowPersonalizedAds()) {
            // Request non-personalized ads
            Bundle npaBundle = new Bundle();
            npaBundle.putString("npa", "1");
            // Attaching the bundle under AdMobAdapter.class limits the npa flag to the AdMob
            // adapter's requests.
            updatedBuilder.addNetworkExtrasBundle(AdMobAdapter.class, npaBundle);
        }

        // Return completed AdMob ad request
        return updatedBuilder.build();
    }

    /**
     * Returns false only for a null activity and otherwise returns true once a load has been
     * requested. Whether the load succeeded is reported later through the listener.
     */
    @Override
    protected final boolean initialize(Activity activity) {
        if (activity != null) {
            if (BuildConfig.DEBUG) {
                Log.d(InterstitialHelperBase.class.getSimpleName(), "initializeInterstitial: AdMob unitID - " + unitId);
            }

            // Create the interstitial for this unit ID
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            // Each call replaces any existing interstitial, dropping its listener and loaded
            // state.
            interstitialAd.setAdUnitId(unitId);

            // Once the interstitial is set up, load an interstitial
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    AdRequest request = buildAdRequest();
                    // The listener is attached before loadAd so that the load callbacks reach it.
                    interstitialAd.setAdListener(new AdListener(){
                        @Override
                        public final void onAdClosed() {
                            // Dropping the used ad makes isReady false until initialize runs
                            // again.
                            interstitialAd = null;

                            // show keeps currentContext set only when the audio service was found,
                            // so audio is resumed only after a pause was requested.
                            Context context = currentContext;
                            if (context != null) {
                                if (audioServiceExists) {
                                    stopListeningForAudioPause();
                                    // A paused item is handed back to AudioService with
                                    // PLAY_IF_PAUSED, then cleared so it is not resumed twice.
                                    if (pausedAudioItem != null) {
                                        Intent intent = new Intent("com.mivorio.dev455392.app972920.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                        intent.putExtra("com.mivorio.dev455392.app972920.extra.AUDIO_ITEM", pausedAudioItem);
                                        context.startService(intent);
                                        pausedAudioItem = null;
                                    }
                                    else {
                                        // No item was recorded as paused, so waiting for the pause
                                        // reply ends here.
                                        waitingForAudioPause = false;
                                    }
                                }
                            }

                            // Clear reference that we should have unregistered already
                            currentContext = null;

                            // The base class is notified last, after the audio and context state
                            // have been cleared.
                            onInterstitialClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int reason) {
                            // The result of this comparison is not used
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                            // Dropping the failed ad keeps isReady false; the base class is told
                            // of the failure next.
                            interstitialAd = null;
                            onInterstitialFailedToLoad();
                        }

                        @Override
                        public final void onAdLoaded() {
                            // The result of this comparison is not used
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                        }

                        @Override
                        public final void onAdOpened() {
                            // The result of this comparison is not used
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                        }
                    });
                    // Loading is asynchronous, and the result arrives later through onAdLoaded or
                    // onAdFailedToLoad.
                    interstitialAd.loadAd(request);
                }

                // All done; we were successful
                return true;
            }
        }

        // No activity to create the interstitial with
        return false;
    }

    @Override
    protected final int getType() {
        // Identifies this helper as the AdMob kind.
        return AdKind.ADMOB;
    }


    /**
     * Shows only an ad that has finished loading and returns whether it did. A false result leaves
     * all state untouched.
     */
    @Override
    protected final boolean show(Activity activity) {
        if (BuildConfig.DEBUG) {
            Log.d(InterstitialHelperBase.class.getSimpleName(), "showInterstitial - AdMob unitID" + unitId);
        }

        InterstitialAd ad = interstitialAd;
        if ((ad != null) && ad.isLoaded()) {
            // The broadcast manager and activity go into base-class fields, so onAdClosed can use
            // this context to resume audio.
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            currentContext = activity;
            // Listening and the waiting flag are set up before AudioService is asked to pause.
            startListeningForAudioPause();
            waitingForAudioPause = true;

            // Ask the audio service to pause itself
            audioServiceExists = activity.startService(new Intent("com.mivorio.dev455392.app972920.audio.action.PAUSE_IF_PLAYING",null,activity,AudioService.class)) != null;

            if (BuildConfig.DEBUG) {
                Log.d(AdMobInterstitialHelper.class.getSimpleName(), "Audio service exists: " + audioServiceExists);
            }

            // If there's no audio service, just show the ad
            if (!audioServiceExists) {
                // startService returns null when no matching service is found, so the context,
                // flag and listening setup are undone.
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                currentContext = null;
                waitingForAudioPause = false;
                stopListeningForAudioPause();
            }
            // The ad is shown whether or not audio was paused.
            ad.show();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected final boolean isReady() {
        // True only between a finished load and the ad closing, failing, being released or being
        // reset.
        return ((interstitialAd != null) && (interstitialAd.isLoaded()));
    }

    /**
     * Only drops the reference; release and reset do the same thing here.
     */
    @Override
    protected final void release() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void reset() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
