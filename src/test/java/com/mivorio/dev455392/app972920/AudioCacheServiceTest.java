/*
 * Runs the audio cache services under Robolectric against a local HTTP server that serves a fixed
 * random 3 MiB body, so whole jobs can be checked from intent to file. Tests either start intents
 * or call the bound cache service, then deliver() and settle() pump the work: the main looper, the
 * started intents routed to one instance per service class, and each IntentService's own looper.
 * Every cache broadcast is recorded for the assertions. The halfway and release latches let a test
 * hold a "/slow" response partway through its body. tearDown stops the server, unregisters the
 * receivers, destroys the services and clears the registered map, so each test starts from
 * nothing.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs, run as the app joins them: the cache service, FileDownloader and the
 * cache's loader, saver and delete task, with the remote files served on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action, extra and broadcast name the tests build.
     */
    private static final String P = "com.mivorio.dev455392.app972920.";
    /**
     * deliver() hands a started intent to a service only when its component's class name is in
     * this list; any other intent is kept in otherStarts.
     */
    private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(AudioCacheService.class,
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    /** Over the downloader's 2 MiB progress step, so progress is reported mid-file. */
    private final byte[] body = new byte[3 * 1024 * 1024];
    /**
     * Request count per URL path. It is a concurrent map because the server's pool threads write
     * it while the test thread reads it; a path never requested stays absent, so get() returns
     * null.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Opened by the "/slow" handler once the first part of the body is sent; release lets that
     * handler send the rest.
     */
    private final CountDownLatch halfway = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile; it holds the Accept
     * header of the latest request.
     */
    private volatile String acceptHeader;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    private Application app;
    /**
     * One controller per service class, created on first use and destroyed in tearDown.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Notification> progressNotifications = new ArrayList<>();
    /**
     * Raised for each delivered intent, so every onStartCommand call gets a new start id.
     */
    private int startId;
    private BroadcastReceiver receiver;
    /** A test's own receiver of the downloader's broadcasts (progress or cancels). */
    private BroadcastReceiver downloaderReceiver;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every AsyncTask runs inline on the thread that executes it, rather than on a background
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The fixed seed gives the same bytes on every run; the cached file is compared with them
        // byte for byte.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, which base reads back after start().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // Paths under "/page" are served as text/html. refusedOrBrokenDownloadsLeaveNoFile
            // expects such a download to end in ERROR.
            boolean page = path.startsWith("/page");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced even for "/broken", so a dropped connection leaves the
            // client short of the promised bytes.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // 3145728 * 5 / 6 = 2621440 bytes, which is past the 2 MiB progress step, so a
            // mid-file progress report can come before a "/slow" response pauses.
            int half = body.length * 5 / 6;
            out.write(body, 0, half);
            // The flush makes the first part reach the client before the handler throws or waits.
            out.flush();
            if (path.startsWith("/broken")) {
                // Throwing out of the handler ends the exchange after only the first part of the
                // body.
                throw new IOException("connection dropped"); // the server closes the connection
            }
            if (path.startsWith("/slow")) {
                halfway.countDown();
                try {
                    // The wait is capped at 20 seconds, so a test that never releases cannot hold
                    // a pool thread for longer.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body, half, body.length - half);
            exchange.close();
        });
        // Handlers run on the cached pool, so a held "/slow" response does not block other
        // requests.
        server.setExecutor(pool);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // These are the nine cache broadcasts that broadcastNames() strips back to these short
        // names.
        for (String a : new String[]{"LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE", "DOWNLOADED", "DOWNLOADING",
                "DELETED", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent filter matches only if it holds every category the intent carries, so
        // broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Release first, so a handler still waiting on "/slow" returns before the server and pool
        // stop.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
        // LocalBroadcastManager outlives the test: its receivers go with the services.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (downloaderReceiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(downloaderReceiver);
        }
        // destroy() runs each service's onDestroy, so no instance outlives its test.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Registering null under the cache file name, as the restart test does for the end of the
        // process, keeps this test's map from reaching the next.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    // ---- the app's plumbing: started intents go to one instance per service, as on a device ----

    private <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent makes every start and bind of a class reach the same instance, with
        // onCreate run once.
        return cls.cast(services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create()).get());
    }

    /** A page's view of the cache service, through the binder it gets from onBind. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bindCache() {
        Intent bind = new Intent(app, AudioCacheService.class);
        // onBind's result is cast to ServiceBinder, and the service comes from its
        // serviceReference, as a page would get it.
        return ((ServiceBinder<AudioCacheService>) service(AudioCacheService.class).onBind(bind)).serviceReference.get();
    }

    /** Hands every started intent to its cache service (an IntentService queues it on its thread). */
    private void deliver() {
        Intent next;
        // Each call pops one recorded startService intent. The loop runs until none are left,
        // including intents started during delivery.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> target = null;
            for (Class<? extends Service> cls : CACHE_SERVICES) {
                // The list's class names are distinct, so at most one matches. An intent with no
                // component matches none and goes to otherStarts.
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                    target = cls;
                }
            }
            if (target == null) {
                otherStarts.add(next);
            } else {
                // For an IntentService, onStartCommand only queues the intent; its work runs when
                // that service's looper is idled.
                service(target).onStartCommand(next, 0, ++startId);
            }
        }
    }

    /** Runs the main looper, the started intents and the IntentServices' queues until all is done. */
    private void settle() {
        // A fixed 30 rounds: each round can start new intents or queue new work, for example a
        // service starting another, so repeated passes let such chains finish.
        for (int round = 0; round < 30; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                if (controller.get() instanceof IntentService) {
                    // IntentService keeps its looper in the private field mServiceLooper, read
                    // here by reflection; idling that looper runs the queued onHandleIntent calls.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
        }
    }

    private List<String> broadcastNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the part after the prefix, such as "DOWNLOADED".
            names.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return names;
    }

    private PendingIntent playIntent() {
        // The PLAY intent is aimed at AudioService by class name. That class is not in
        // CACHE_SERVICES, so when it is started deliver() records it in otherStarts.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        return PendingIntent.getService(app, 1, play, 0);
    }

    private boolean foregroundStopped() {
        // True once the cache service has left the foreground.
        return shadowOf(service(AudioCacheService.class)).isForegroundStopped();
    }

    // ---- the jobs ----

    @Test
    public void downloadIntentLandsInCacheWithNotificationAndBroadcasts() throws IOException {
        AudioCacheService cache = service(AudioCacheService.class);
        // Registered after the cache service's receiver, so it sees the notification just updated.
        downloaderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // At each progress broadcast, records the notification then posted under the
                // download notification id.
                progressNotifications.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(downloaderReceiver, progress);
        String uri = base + "track.mp3";
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", uri);
        download.putExtra(P + "extra.AUTOPLAY", false);
        app.startService(download);
        // deliver() only calls onStartCommand, so the foreground notification checked below
        // already exists before any queued work runs.
        deliver();

        Notification foreground = shadowOf(cache).getLastForegroundNotification();
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        // The notification is posted on the "audio_cache" channel.
        assertEquals("audio_cache", foreground.getChannelId());
        settle();

        String path = cache.getFilePath(uri);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The file lands under the cache map's directory.
        assertTrue(path.startsWith(new AudioCacheMap(null).getDirectory()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals("audio/*", acceptHeader);
        assertTrue(broadcastNames().containsAll(Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED")));
        // The last DOWNLOADED broadcast names the same path that getFilePath returns.
        assertEquals(path, broadcasts.get(broadcastNames().lastIndexOf("DOWNLOADED")).getStringExtra(P + "extra.TO_PATH"));
        // The progress bar: mid-file and at the end, under the file's name.
        assertEquals(2, progressNotifications.size());
        Notification last = progressNotifications.get(1);
        assertEquals(body.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(body.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(foregroundStopped());
        // Autoplay was false, so no intent went outside the cache services.
        assertTrue(otherStarts.isEmpty()); // no autoplay asked
    }

    @Test
    public void boundStartDownloadPlaysAfterwardsAndPlaysAgainFromCache() {
        AudioCacheService cache = bindCache();
        String uri = base + "track.mp3";
        assertTrue(cache.startDownload(uri, false, true, playIntent()));
        settle();
        // After the download, the play intent was started once and captured in otherStarts, since
        // AudioService is not a cache service.
        assertEquals(1, otherStarts.size());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(1, (int) hits.get("/track.mp3"));

        // Already cached: nothing is fetched, the track plays at once and the notification goes.
        broadcasts.clear();
        // The same request for a cached uri must not fetch again; the hit count stays at 1.
        assertTrue(cache.startDownload(uri, false, true, playIntent()));
        settle();
        assertEquals(1, (int) hits.get("/track.mp3"));
        assertEquals(2, otherStarts.size());
        assertTrue(broadcastNames().contains("ALREADY_IN_CACHE"));
        // Already cached, the item ends in READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertTrue(foregroundStopped());
    }

    @Test
    public void runningAndQueuedDownloadsCanBeCancelled() throws InterruptedException {
        AudioCacheService cache = bindCache();
        String running = base + "slow.mp3";
        String queued = base + "track.mp3";
        // Both downloads are requested at once; the "/slow" one is held mid-body while
        // "/track.mp3" waits behind it.
        cache.downloadFile(running);
        cache.downloadFile(queued);
        deliver();
        // halfway opens once the server has sent 5/6 of "/slow.mp3" and is holding the rest, so
        // the cancels below reach a download in progress.
        assertTrue(halfway.await(10, TimeUnit.SECONDS));

        // The queued download is cancelled before the running one.
        cache.cancelDownload(queued);
        cache.cancelDownload(running);
        deliver();
        // The held response is let go only after both cancels are delivered.
        release.countDown();
        settle();

        for (String uri : new String[]{running, queued}) {
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            // Neither the final file nor its ".part" sibling may be left behind for either uri.
            File target = new File(new AudioCacheMap(null).makePath(uri));
            assertFalse(target.exists());
            assertFalse(new File(target.getPath() + ".part").exists());
        }
        // The queued download was dropped before it ever made a request.
        assertEquals(null, hits.get("/track.mp3"));
        assertFalse(broadcastNames().contains("ERROR"));
        assertTrue(foregroundStopped());
    }

    @Test
    public void aStaleCancelLeavesTheRunningDownloadAndOneWithNoExtrasStopsItOnce() throws InterruptedException {
        AudioCacheService cache = bindCache();
        String running = base + "slow.mp3";
        List<String> cancelled = new ArrayList<>();
        // Collects the uri of each CANCELLED broadcast from the downloader.
        downloaderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent.getStringExtra(P + "extra.FROM_URI"));
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(downloaderReceiver, filter);
        cache.downloadFile(running);
        deliver();
        assertTrue(halfway.await(10, TimeUnit.SECONDS));

        // A cancel older than the download is ignored; one with no extras cancels what runs
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", running).putExtra(P + "extra.TIMESTAMP", 1L));
        deliver();
        // Idling the main looper lets any CANCELLED broadcast from the old cancel arrive before
        // the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isEmpty());
        // A CANCEL with no uri and no timestamp.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        deliver();
        release.countDown();
        settle();

        // Exactly one CANCELLED broadcast, for the running uri, so the download stopped once.
        assertEquals(Arrays.asList(running), cancelled);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(running).state);
        assertFalse(new File(new AudioCacheMap(null).makePath(running)).exists());
        assertTrue(foregroundStopped());
    }

    @Test
    public void deleteIntentRemovesCachedFile() {
        AudioCacheService cache = bindCache();
        String uri = base + "track.mp3";
        cache.downloadFile(uri);
        settle();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // A DELETE intent sent to the cache service, as a page would send it.
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        app.startService(delete);
        settle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // A deleted item goes back to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        Intent deleted = broadcasts.get(broadcastNames().indexOf("DELETED"));
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void cacheMapSurvivesRestartAndTakesInPageFile() throws IOException {
        String uri = base + "track.mp3";
        String pageUri = base + "older.mp3";
        AudioCacheService cache = bindCache();
        // Ties the service's map to the "audio_cache.dat" file.
        cache.switchFile("audio_cache.dat");
        settle();
        cache.downloadFile(uri);
        settle();
        // Progress in the map must also survive the restart.
        cache.setProgress(uri, 61000);
        String path = cache.getFilePath(uri);
        // Removing the controller first makes the next bindCache() build a new instance.
        services.remove(AudioCacheService.class).destroy(); // saves what changed
        settle();
        AudioCacheService.registerMap("audio_cache.dat", null); // the process ends
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A page's older cache file, in the same format.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setStatus(pageUri, CacheItem.CacheState.QUEUED);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath("Audio532035_cache.dat")));
        older.write(out);
        out.close();

        // A new instance, which reloads the map from the file below.
        cache = bindCache();
        cache.switchFile("audio_cache.dat");
        settle();
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(61000, cache.getItem(uri).progress);

        // Merges the page's file into the live map: the page's entry appears, the cached one
        // stays, and the page's file is removed.
        cache.loadForMerge("Audio532035_cache.dat");
        settle();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(pageUri).state);
        assertTrue(cache.isCached(uri));
        assertFalse(app.getFileStreamPath("Audio532035_cache.dat").exists());
        assertTrue(broadcastNames().contains("LOADED"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void refusedOrBrokenDownloadsLeaveNoFile() {
        AudioCacheService cache = bindCache();
        // "/page.mp3" comes back as text/html, and "/broken.mp3" drops after 5/6 of the body; both
        // must end in ERROR.
        for (String uri : new String[]{base + "page.mp3", base + "broken.mp3"}) {
            broadcasts.clear();
            cache.downloadFile(uri);
            settle();
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            // getFilePath still gives a path for a failed uri, which must not exist with or
            // without ".part".
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
            assertTrue(broadcastNames().contains("ERROR"));
            assertTrue(foregroundStopped());
        }

        // Storage not writable: nothing starts and the notification goes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile(base + "track.mp3"));
        assertTrue(foregroundStopped());
        // No request reached the server.
        assertEquals(null, hits.get("/track.mp3"));
    }
}
