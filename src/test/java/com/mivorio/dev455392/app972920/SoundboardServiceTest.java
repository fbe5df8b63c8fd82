/*
 * Binds a SoundboardService to a one-track playlist through AudioServiceTest's helpers and sends
 * it intents made from the soundboard action prefix. Each intent goes through send, which clears
 * the collected broadcasts, calls onStartCommand directly and idles the main looper so posted work
 * finishes before the checks. The steps build on each other: play, replay while playing, stop,
 * then a sound from a URL, a pause and a resume.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The soundboard's own intents play, restart, pause and stop a sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.mivorio.dev455392.app972920.soundboard.action.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private SoundboardService service;

    private void send(Intent intent) {
        broadcasts.clear();
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, context, SoundboardService.class);
    }

    @Test
    public void soundboardIntentsPlayAndStopASound() {
        AudioServiceTest.listen(context, broadcasts);
        Playlist sounds = new Playlist.PlaylistBuilder("core/sounds", "Sounds").addTracks(new String[] {"silence.wav"},
                new String[] {"Silence"}, new String[0], new String[] {"file"}).build();
        service = AudioServiceTest.bind(SoundboardService.class, sounds);

        // Track index 0 selects the only track of the bound playlist.
        send(intent("PLAY").putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", 0));
        assertTrue(service.isPlaying());
        // The sound asks for the audio focus for as long as it plays
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().durationHint);
        assertEquals("Silence (playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence("android.text").toString());
        // Idling the main looper for 1500 ms of clock time advances the reported position by
        // exactly that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1500, service.getPosition());
        // Played again while playing, the sound starts over
        send(intent("PLAY").putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", 0));
        // Replaying while playing resets the position from 1500 to 0 and keeps the sound playing.
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        send(intent("STOP"));
        assertTrue(service.isStopped());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The URL action plays a sound that is not in the playlist, with its title taken from the
        // TITLE extra.
        send(intent("URL").setData(Uri.parse("http://localhost/horn.mp3"))
                .putExtra("com.mivorio.dev455392.app972920.extra.TITLE", "Horn"));
        assertTrue(service.isPlaying());
        assertEquals("Horn", service.getCurrentTitle());
        send(intent("PAUSE"));
        assertTrue(service.isPaused());
        // PLAY_IF_PAUSED resumes the paused sound.
        send(intent("PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
    }
}
