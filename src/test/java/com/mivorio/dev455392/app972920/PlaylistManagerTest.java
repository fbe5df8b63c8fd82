/*
 * Drives each of the four playlist managers by calling onHandleIntent with its own action intents,
 * then runs the main looper to deliver its local broadcasts. A local HttpServer on a free port
 * serves a podcast feed, a feed that never ends, and, in one test, broken feeds. Every manager
 * subclass reads the shared arrays field through arrayResources, so setUp fills those arrays with
 * this test's feed URL. Kind holds what differs between managers: the action prefix, the class,
 * and access to the static current playlist and the stored status. The tests cover expand then
 * save, load by file age, unreadable files, cancelling a running expansion, and feed errors.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The four playlist managers, driven by their own intents: load, expand (a feed served on
 * localhost), save and cancel, with their broadcasts and stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Three items: the one without an enclosure has no audio and must be dropped, so expanding the
     * two-track template gives the file track plus "One" and "Two". The channel fields fill the
     * playlist's title, description, link, category, author and image.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\""
            + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:atom=\"http://www.w3.org/2005/Atom\">"
            + "<channel><title>Talks</title><link>http://localhost/talks</link>"
            + "<atom:link href=\"http://localhost/feed\" rel=\"self\"/><description>Weekly talks</description>"
            + "<category>Science</category><itunes:author>Ann</itunes:author>"
            + "<itunes:image href=\"http://localhost/talks.png\"/>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /**
     * Extra-name prefix the tests use with every manager, while actions and broadcasts carry a
     * prefix per page.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app972920.PlaylistManager.extra.";

    /** The page's four track arrays, as the expand intent names them (ids 1 to 4). */
    static String[][] arrays;

    private HttpServer server;
    private String feedUrl;
    /**
     * Counted down once the slow feed has sent an item, so cancelling happens while an expansion
     * is running; the release latch ends that feed's loop.
     */
    private final CountDownLatch slowFeedAsked = new CountDownLatch(1);
    private final CountDownLatch slowFeedRelease = new CountDownLatch(1);
    /**
     * Every broadcast the registered receivers got, in order of delivery.
     */
    private final List<Intent> received = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    // The managers read the track arrays the page names from their resources
    static Resources arrayResources() {
        Resources base = RuntimeEnvironment.getApplication().getResources();
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Resource ids 1 to 4 map to the four arrays in order; any other id runs past the
                // array's bounds.
                return arrays[id - 1];
            }
        };
    }

    /**
     * These subclasses exist only to swap in arrayResources; the managers are built from them, so
     * each reads the test arrays.
     */
    public static class Manager035 extends Audio532035_PlaylistManager {
        @Override public Resources getResources() { return arrayResources(); }
    }

    public static class Manager067 extends Audio532067_PlaylistManager {
        @Override public Resources getResources() { return arrayResources(); }
    }

    public static class Manager084 extends Audio532084_PlaylistManager {
        @Override public Resources getResources() { return arrayResources(); }
    }

    public static class Manager099 extends Audio532099_PlaylistManager {
        @Override public Resources getResources() { return arrayResources(); }
    }

    /** A manager with its action prefix, static playlist and status reader. */
    static class Kind {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> getCurrent;
        /**
         * Reads the stored status from the manager object given as its context; one manager names
         * this method readStatus, the others getStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Kind(Class<? extends IntentService> type, String page, Consumer<Playlist> setCurrent,
             Supplier<Playlist> getCurrent, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = "com.mivorio.dev455392.app972920." + page + ".PlaylistManager.";
            this.setCurrent = setCurrent;
            this.getCurrent = getCurrent;
            this.status = status;
        }
    }

    static final Kind[] KINDS = {
        new Kind(Manager035.class, "Audio532035", Audio532035_PlaylistManager::setCurrentPlaylist,
                Audio532035_PlaylistManager::getCurrentPlaylist, Audio532035_PlaylistManager::getStatus),
        new Kind(Manager067.class, "Audio532067", Audio532067_PlaylistManager::setCurrentPlaylist,
                Audio532067_PlaylistManager::getCurrentPlaylist, Audio532067_PlaylistManager::getStatus),
        new Kind(Manager084.class, "Audio532084", Audio532084_PlaylistManager::setCurrentPlaylist,
                Audio532084_PlaylistManager::getCurrentPlaylist, Audio532084_PlaylistManager::readStatus),
        new Kind(Manager099.class, "Audio532099", Audio532099_PlaylistManager::setCurrentPlaylist,
                Audio532099_PlaylistManager::getCurrentPlaylist, Audio532099_PlaylistManager::getStatus),
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into feedUrl once the server starts.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A feed that never ends: its items come slowly until the test is over
        server.createContext("/slow", exchange -> {
            // A length of 0 makes the response chunked with no set end, so the client keeps
            // reading until cancelled.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(FEED.substring(0, FEED.indexOf("<item>")).getBytes("UTF-8"));
                // Writes one item every 20 ms until released; a write after the client has closed
                // throws, which ends the loop quietly.
                while (!slowFeedRelease.await(20, TimeUnit.MILLISECONDS)) {
                    out.write("<item><title>More</title></item>".getBytes("UTF-8"));
                    out.flush();
                    slowFeedAsked.countDown();
                }
            } catch (Exception closedByClient) {
            }
            exchange.close();
        });
        server.start();
        feedUrl = "http://localhost:" + server.getAddress().getPort();
        arrays = new String[][] {
            {"sounds/bell.ogg", feedUrl + "/feed"}, {"Bell", "ignored"}, {"A bell", "ignored"}, {"file", "feed"}};
    }

    @After
    public void tearDown() {
        // Releasing first lets the slow handler finish before stop(0) shuts the server down
        // without waiting.
        slowFeedRelease.countDown();
        server.stop(0);
    }

    private IntentService start(Kind kind) {
        // Local broadcasts are delivered on the main looper, so received only fills after an idle.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter(kind));
        // Only create runs, so no worker thread starts; intents reach the manager through
        // invokeHandle instead.
        return Robolectric.buildIntentService(kind.type).create().get();
    }

    private static IntentFilter filter(Kind kind) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(kind.prefix + "broadcast." + name);
        }
        // Listed so that broadcasts carrying the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Runs the intent as the manager's worker thread does, then delivers its broadcasts. */
    private void handle(IntentService manager, Intent intent) throws Exception {
        invokeHandle(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void invokeHandle(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected on IntentService, so it is called through reflection.
        java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
    }

    private Intent intent(Kind kind, String action) {
        return new Intent(kind.prefix + "action." + action, null, context, kind.type);
    }

    private Intent expandIntent(Kind kind) {
        // The four resource ids select arrays rows 1 to 4. SAVE_AFTER_EXPANDING makes a saved
        // broadcast follow the expanded one.
        return intent(kind, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", "test_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String lastAction() {
        // Returns the text after the last dot of the latest broadcast's action; with nothing
        // received, get(-1) throws.
        String action = received.get(received.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private static Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The part before the slash is expected to become the expanded playlist's folder, and the
        // whole name comes back as the PLAYLIST_ID extra.
        builder.name = "Page/playlist_1";
        builder.ownerClassName = "com.mivorio.dev455392.app972920.HomeActivity";
        return builder.build();
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        for (Kind kind : KINDS) {
            received.clear();
            // Each manager must expand and save from scratch, so any file left by the previous
            // kind is removed.
            context.deleteFile("test_playlist.json");
            IntentService manager = start(kind);
            // Expansion works on the manager's static current playlist, set here to the two-track
            // template.
            kind.setCurrent.accept(template());

            handle(manager, expandIntent(kind));
            assertEquals(kind.prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
            assertEquals("Page/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("PLAYLIST_SAVED", lastAction());
            assertEquals(PlaylistStatus.SAVED, kind.status.apply(manager));
            Playlist expanded = kind.getCurrent.get();
            // The feed's items with an enclosure take its place; the channel names the playlist
            assertEquals(3, expanded.size());
            assertEquals("sounds/bell.ogg", expanded.getUri(0));
            assertEquals(AudioItem.TrackType.FILE, expanded.getItem(0).type);
            assertEquals("One", expanded.getItem(1).title);
            assertEquals("First", expanded.getItem(1).description);
            assertEquals("http://localhost/2.mp3", expanded.getUri(2));
            assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(2).type);
            assertEquals("Talks", expanded.title);
            assertEquals("Weekly talks", expanded.description);
            assertEquals("http://localhost/talks", expanded.link);
            assertEquals("Science", expanded.category);
            assertEquals("Ann", expanded.author);
            assertEquals("http://localhost/talks.png", expanded.imageUrl);
            assertEquals("Page", expanded.folder);

            // With the current playlist cleared, only a load from the saved file can bring back a
            // playlist that matches the expanded one.
            kind.setCurrent.accept(null);
            handle(manager, intent(kind, "LOAD").putExtra(EXTRA + "FILENAME", "test_playlist.json"));
            assertEquals("PLAYLIST_LOADED", lastAction());
            assertEquals(PlaylistStatus.FRESH, kind.status.apply(manager));
            assertTrue(kind.getCurrent.get().matches(expanded));
        }
    }

    @Test
    public void loadFollowsTheMaximumAge() throws Exception {
        // The fourth kind, matching the createLoadIntent call further down.
        Kind kind = KINDS[3];
        IntentService manager = start(kind);
        handle(manager, intent(kind, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        // A new test instance starts with an empty received list, so the missing-file broadcast is
        // the first entry.
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        kind.setCurrent.accept(template());
        handle(manager, intent(kind, "SAVE").putExtra(EXTRA + "FILENAME", "aged.json"));
        assertEquals("PLAYLIST_SAVED", lastAction());
        // Waiting 20 ms makes the saved file older than the 10 ms maximum age, so the load must
        // refuse it and leave the status STALE.
        Thread.sleep(20);
        handle(manager, intent(kind, "LOAD").putExtra(EXTRA + "FILENAME", "aged.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals(PlaylistStatus.STALE, kind.status.apply(manager));
        // No maximum age (the page's reload after a notification or a download) takes any age
        handle(manager, Audio532099_PlaylistManager.createLoadIntent(context, "aged.json"));
        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals(PlaylistStatus.FRESH, kind.status.apply(manager));

        // A page with no playlist to save gets an error
        kind.setCurrent.accept(null);
        handle(manager, intent(kind, "SAVE").putExtra(EXTRA + "FILENAME", "aged.json"));
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_SAVING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aSavedPlaylistThatCannotBeReadIsALoadError() throws Exception {
        // Valid JSON cut short, so parsing fails; every manager must report ERROR_LOADING in its
        // broadcast and its status.
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1, \"playlist\":".getBytes("UTF-8"));
        }
        for (Kind kind : KINDS) {
            received.clear();
            IntentService manager = start(kind);
            handle(manager, intent(kind, "LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
            assertEquals("PLAYLIST_NOT_LOADED", lastAction());
            assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, kind.status.apply(manager));
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        Kind kind = KINDS[0];
        final IntentService manager = start(kind);
        kind.setCurrent.accept(template());
        // The expansion reads the slow feed; it blocks, so it runs on its own thread while the
        // test waits for the first item.
        arrays[0][1] = feedUrl + "/slow";
        final Intent expand = expandIntent(kind);
        Thread worker = new Thread(() -> {
            try {
                invokeHandle(manager, expand);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        assertTrue(slowFeedAsked.await(10, TimeUnit.SECONDS));
        // Cancel goes through onStartCommand, which runs while onHandleIntent is still busy on the
        // worker thread.
        manager.onStartCommand(intent(kind, "CANCEL"), 0, 2);
        worker.join(5000);
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled expansion sends only its error broadcast; the save after expanding never
        // runs, so no file is written.
        assertEquals(1, received.size());
        assertEquals("ERROR", lastAction());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, kind.status.apply(manager));
        assertFalse(context.getFileStreamPath("test_playlist.json").exists());
    }

    @Test
    public void feedErrorsFailTheExpansion() throws Exception {
        server.createContext("/html", exchange -> {
            byte[] body = "<html><body>Not a feed</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            // Drops the last 20 characters, leaving the XML unclosed.
            byte[] body = FEED.substring(0, FEED.length() - 20).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The "/none" path has no context, so the server answers it with an error; for each of the
        // three bad feeds, build must return null and leave the builder not cancelled, running or
        // pending.
        for (String path : new String[] {"/html", "/broken", "/none"}) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Page/list", "List")
                    .addTracks(new String[] {feedUrl + path}, new String[0], new String[0], new String[] {" Feed "});
            assertNull(path, builder.build());
            assertTrue(!builder.isCancelled() && !builder.isRunning() && !builder.isPending());
        }
        Kind kind = KINDS[1];
        IntentService manager = start(kind);
        kind.setCurrent.accept(template());
        arrays[0][1] = feedUrl + "/none";
        // Through a manager, the failed feed gives an ERROR broadcast, ERROR_EXPANDING status, and
        // a first broadcast that still names the playlist.
        handle(manager, expandIntent(kind));
        assertEquals("ERROR", lastAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, kind.status.apply(manager));
        assertEquals("Page/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
