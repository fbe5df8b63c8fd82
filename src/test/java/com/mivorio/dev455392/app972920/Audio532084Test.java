/*
 * Robolectric tests for the Audio532084 activity, run against a local HttpServer that serves an
 * RSS feed and a stream status page and counts the requests each one gets. setUp starts the server
 * on a free port, which the Manager subclass reads through a static field. It also binds one
 * created AudioService for every page and gives every media source a fixed length. Each test opens
 * a page with start(), which runs the playlist manager's intents on the test thread through
 * runManager; rows() then forces a layout and reads the row titles. tearDown destroys every page
 * opened and stops the server.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The page Audio532084 as a user drives it: its list comes through its playlist manager (the feed
 * and the stream's status page served on localhost), a tap plays, and Track info shows a
 * track's info or the failure toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio532084Test {
    /**
     * Static because Robolectric creates Manager by reflection, so the port can reach it only
     * through a static field. setUp sets it before any page starts.
     */
    private static int port;

    /** The manager, reading the page's track arrays with the test server's port. */
    public static class Manager extends Audio532084_PlaylistManager {
        @Override
        public Resources getResources() {
            // The port is read on each call, so the manager always uses the value setUp stored for
            // the current test.
            return LocalPort.resources(super.getResources(), port);
        }
    }

    private HttpServer server;
    /**
     * These fields are volatile because the HttpServer handlers read the bodies and bump the
     * counters on the server's threads, while the test thread sets the bodies and checks the
     * counts.
     */
    private volatile String feed;
    private volatile String statusPage;
    private volatile int feedRequests;
    private volatile int statusRequests;
    /**
     * Started-service intents meant for other services are kept here, so runManager can drain the
     * queue without running them.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * The one player every page binds to; tests inspect it directly after handing it intents.
     */
    private AudioService player;
    private final List<ActivityController<Audio532084>> pages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/Audio532084/feed.xml", exchange -> {
            // Each request is counted and gets the current feed with an exact Content-Length, so a
            // feed changed mid-test is served on the next fetch.
            feedRequests++;
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            // With statusPage null, the handler answers 404. A response length of -1 tells
            // HttpServer there is no body. The failure test relies on this default to make the
            // live stream's lookup fail.
            byte[] body = statusPage != null ? statusPage.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(statusPage != null ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This must come before any start(), because the manager builds its URLs from this port.
        port = server.getAddress().getPort();
        // The feed supplies the list's last row. After a refresh with a new feed, "Low tone"
        // becomes "High tone" while the first two rows stay.
        feed = feed("Low tone", "tone_a.wav");
        // The pages bind a running player
        player = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric then hands player's binder to any bindService call for the AudioService
        // component, so pages control the same instance the tests assert on.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), player.onBind(new Intent()));
        // Every source reports a 250 ms duration and no preparation delay, so playback prepares at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: its pages leave it
        for (ActivityController<Audio532084> page : pages) {
            // The pages are paused, stopped and destroyed in lifecycle order. Without this, a page
            // from one test would stay registered with the broadcast manager into the next test.
            page.pause().stop().destroy();
        }
        server.stop(0);
    }

    /**
     * Builds a one-item RSS 2.0 feed. The title and file are inserted without escaping, so they
     * must hold no XML markup. The enclosure URL carries no port, and the metadata the track-info
     * test registers for tone_a.wav is keyed to exactly that URL.
     */
    private static String feed(String title, String file) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tones</title>"
                + "<item><title>" + title + "</title><description>A tone</description><enclosure url=\"http://localhost/"
                + file + "\" type=\"audio/wav\"/></item></channel></rss>";
    }

    private Audio532084 start() throws Exception {
        // setup() takes the activity through create, start and resume. The page's load requests
        // are then served by runManager before the page is returned.
        ActivityController<Audio532084> controller = Robolectric.buildActivity(Audio532084.class).setup();
        pages.add(controller);
        runManager();
        return controller.get();
    }

    /** Runs what the page asks of its manager (on this thread), and delivers the answers. */
    private void runManager() throws Exception {
        // onHandleIntent is protected, so reflection lets the test call it directly on this thread
        // instead of on the IntentService worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The Manager subclass handles intents addressed to the base manager class, so it reads
        // its resources with the test server's port.
        IntentService manager = Robolectric.buildIntentService(Manager.class).create().get();
        Intent intent;
        // Idling first runs whatever the page posted and so starts its services. Inside the loop,
        // each idle delivers the manager's answers to the page and picks up any service those
        // answers start in turn.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (Audio532084_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                handle.invoke(manager, intent);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> rows(Audio532084 page) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // The list gets no real layout pass under Robolectric. Measuring and laying it out at 320
        // by 2000 pixels makes it bind and attach rows, and only attached rows are read, so the
        // height has to fit every track.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static final List<String> TRACKS = Arrays.asList("Chime", "Live tone", "Low tone");

    @Test
    public void listsItsTracks() throws Exception {
        Audio532084 page = start();
        // One feed fetch also leaves the saved playlist file behind, which the next test reads
        // back.
        assertEquals(TRACKS, rows(page));
        assertEquals(1, feedRequests);
        assertTrue(page.getFileStreamPath("Audio532084_playlist.json").exists());
    }

    @Test
    public void loadsThemAgainFromItsSavedFileOnTheNextStart() throws Exception {
        start();
        feed = feed("Changed", "tone_b.wav");
        // The second page finds the saved file and skips the network. The changed feed is never
        // fetched, so the count stays at 1 and the old titles show.
        Audio532084 next = start();
        assertEquals(TRACKS, rows(next));
        assertEquals(1, feedRequests);
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        Audio532084 page = start();
        feed = feed("High tone", "tone_b.wav");
        MenuBuilder menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        // The page inflates a single item, refresh. Selecting it starts the manager again, and
        // runManager runs that request.
        assertEquals(1, menu.size());
        assertTrue(page.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        runManager();
        assertEquals(2, feedRequests);
        assertEquals(Arrays.asList("Chime", "Live tone", "High tone"), rows(page));
    }

    @Test
    public void aTapPlays() throws Exception {
        Audio532084 page = start();
        // The list is laid out first so that child 0 exists to be clicked.
        rows(page);
        ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        // Robolectric does not run started services by itself, so the play intent is handed to the
        // bound player by hand with start id 1. The idle then delivers anything the player posts.
        player.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
    }

    /** Chooses Track info in the row's context menu, and waits for the lookup to end. */
    private static void trackInfo(Audio532084 page, int row) throws Exception {
        // The menu is filled as a long press on that row would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // Track info only: this page keeps no cache, so it offers no cache actions
        assertEquals(1, menu.size());
        MenuItem info = menu.getItem(0);
        assertEquals(page.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        // Clearing the dialogs makes getLatestDialog return only a dialog this lookup opened.
        ShadowDialog.reset();
        page.onContextItemSelected(info);
        // Polls for up to 10 s, idling the main looper every 10 ms so a result posted from the
        // lookup's thread reaches the page. A timeout does not fail here; the caller's assertions
        // do. The last idle delivers anything posted after pendingTrack cleared.
        long end = System.currentTimeMillis() + 10000;
        while (page.pendingTrack != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field yields null, so tests can assert that a field is absent, such as the
        // stream text for a non-stream row.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheDialogForEachKindOfTrack() throws Exception {
        // The dialog built from this page must show "3 listeners (2 unique)" and the song title
        // "Tone 440 Hz".
        statusPage = "<html><body>3,1,5,32,2,128,Tone 440 Hz</body></html>";
        // The metadata is keyed by the feed's port-less enclosure URL, so the third row's artist
        // lookup finds "Generator".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost/tone_a.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        Audio532084 page = start();
        rows(page);

        trackInfo(page, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chime", shown(dialog, R.id.title_text));
        assertEquals("A bundled quarter second at 660 Hz", shown(dialog, R.id.description_text));
        dialog.dismiss();

        trackInfo(page, 1);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String separator = System.getProperty("line.separator");
        // For the stream row, the title text joins the track name and the stream's song with two
        // platform line separators.
        assertEquals("Live tone" + separator + separator + "Tone 440 Hz", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).contains("3 listeners (2 unique)"));
        dialog.dismiss();

        trackInfo(page, 2);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low tone", shown(dialog, R.id.title_text));
        assertEquals("Generator", shown(dialog, R.id.artist_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoToastsWhenTheLookupFailsAndDoesNotAskAgain() throws Exception {
        Audio532084 page = start();
        rows(page);
        trackInfo(page, 1);
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failed lookup created no dialog under id 3.
        assertEquals(null, shadowOf(page).getDialogById(3));
        // The stream without a status page is not asked again: its info comes from the track alone
        trackInfo(page, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live tone", shown(dialog, R.id.title_text));
        // Only the first lookup reached the server; the second was built from the track without
        // asking.
        assertEquals(1, statusRequests);
    }
}
