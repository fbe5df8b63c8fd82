package com.mivorio.dev455392.app972920;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An ad helper that shows its ad over the whole page. While the ad shows, the audio service is
 * asked to pause; the helper listens for that pause to learn which item to resume afterwards.
 */
public abstract class InterstitialHelperBase {
    /** The activity showing the ad, null when none shows. */
    protected Context currentContext;
    protected boolean audioServiceExists;
    protected boolean waitingForAudioPause;
    /** The item the audio service paused for the ad, to be resumed when the ad closes. */
    protected AudioItem pausedAudioItem;
    protected LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver audioPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Paused".equals(intent.getStringExtra("com.mivorio.dev455392.app972920.extra.STATE"))
                    && intent.hasExtra("com.mivorio.dev455392.app972920.extra.AUDIO_ITEM")) {
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev455392.app972920.extra.AUDIO_ITEM");
                waitingForAudioPause = false;
            }
        }
    };

    protected abstract boolean isAvailable();

    protected abstract boolean initialize(Activity activity);

    /** One of the AdKind values. */
    protected abstract int getType();

    protected abstract boolean show(Activity activity);

    protected abstract boolean isReady();

    protected abstract void release();

    /**
     * Drops a loaded ad, so the next initialize loads a fresh one. A helper that holds no ad has
     * nothing to drop.
     */
    protected void reset() {
    }

    /**
     * Listens on broadcastManager for the audio service's STATE_CHANGED broadcasts.
     */
    protected void startListeningForAudioPause() {
        IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioPauseReceiver, filter);
    }

    protected void stopListeningForAudioPause() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(audioPauseReceiver);
        }
    }

    /** Called when the ad has closed; the helper is then free for the next ad. */
    protected void onInterstitialClosed() {
    }

    /** Called when the ad failed to load. */
    protected void onInterstitialFailedToLoad() {
    }
}
