package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The AdMob interstitial that the ad facade makes from the shipped settings: while it shows, the
 * audio is paused, and it plays on when the ad closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobInterstitialHelperTest {
    private int startId;

    /** Hands the service the next intent the app started for it, as the system would. */
    private void deliver(AudioService service, String action) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!action.equals(intent.getAction()));
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAudioPausesWhileTheInterstitialShowsAndResumesWhenItCloses() {
        AudioServiceTest.listen(RuntimeEnvironment.getApplication(), new ArrayList<Intent>());
        AudioService service = AudioServiceTest.bind(AudioService.class, PlaylistTest.playlist(2));
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, service, AudioService.class)
                .putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", 1), 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());

        // A page's content ad makes the interstitial helper and loads its ad
        Custompage869424 page = Robolectric.buildActivity(Custompage869424.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialHelperBase interstitial = AdHelper.interstitialHelper;
        assertTrue(interstitial instanceof AdMobInterstitialHelper && interstitial.isReady());

        assertTrue(interstitial.show(page));
        deliver(service, "com.mivorio.dev455392.app972920.audio.action.PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliver(service, "com.mivorio.dev455392.app972920.audio.action.PLAY_IF_PAUSED");
        assertTrue(service.isPlaying() && !interstitial.isReady());
    }
}
