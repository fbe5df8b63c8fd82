/*
 * Drives SetRingtoneService as an intent service, passing a track, a folder word and a sound type,
 * then checks what it did through local broadcasts and the system default sound settings. A local
 * file becomes the ringtone, the notification sound and the alarm sound in turn, each copied into
 * its matching public folder. A remote track is taken from a cache map registered under
 * audio_cache.dat when it is marked downloaded, and a track with no cache entry ends in an error
 * broadcast that leaves the ringtone unchanged. The media provider registered first answers the
 * type queries on the resulting URIs.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.stubs.MediaStoreStub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names are this prefix plus a suffix; the receiver filter and setSound both
     * build their names from it.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app972920.SetRingtoneService.";

    @Test
    public void aTrackBecomesTheRingtoneTheNotificationAndTheAlarmSound() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStoreStub.AUTHORITIES);
        // The receiver appends action names in arrival order. Each check removes the first one, so
        // the list is empty again before the next call.
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        AudioItem tone = new AudioItem("tone.wav", "Tone", AudioItem.TrackType.FILE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The same file is set for all three types, and each copy must appear in that type's own
        // public folder with a length of 2044 bytes.
        for (int i = 0; i < types.length; i++) {
            setSound(tone, types[i], broadcasts);
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.remove(0));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertEquals("audio/x-wav", context.getContentResolver().getType(sound));
            assertEquals(2044, new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.wav").length());
        }
        // Ringtone and alarm end up with different URIs, so each type gets its own entry.
        assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));

        // a remote track: its download in the cache, then one that is not downloaded
        String url = "http://localhost:8765/chime.wav";
        AudioCacheMap cache = new AudioCacheMap(null);
        // The cache map is filled by hand: a path is made for the URL, 1000 zero bytes are written
        // there, then the path and the downloaded flag are recorded, so the track counts as
        // downloaded.
        File download = new File(cache.makePath(url));
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), new byte[1000]);
        cache.setPath(url, download.getPath());
        cache.setDownloaded(url, true);
        // Registered under audio_cache.dat for the service to find; the last line of the test
        // removes it again by registering null.
        AudioCacheService.registerMap("audio_cache.dat", cache);
        setSound(new AudioItem(url, "Chime", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE, broadcasts);
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.remove(0));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertEquals("audio/x-wav", context.getContentResolver().getType(ringtone));
        // The copy is named after the last part of the URL path and holds the 1000 cached bytes.
        assertEquals(1000, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.wav").length());

        setSound(new AudioItem("http://localhost:8765/other.wav", "Other", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE, broadcasts);
        // This URL has no cache entry, so the service sends ERROR and the ringtone stays the one
        // set from the cache.
        assertEquals(PREFIX + "ERROR", broadcasts.remove(0));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /** Starts the service as the pages do and waits for its broadcast. */
    private static void setSound(AudioItem item, int type, List<String> broadcasts) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "sounds")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // LocalBroadcastManager delivers on the main looper, so each pass of the loop idles it.
        // The loop polls every 10 ms and gives up after 10 seconds, after which the assertion
        // fails if nothing arrived.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(!broadcasts.isEmpty());
    }
}
