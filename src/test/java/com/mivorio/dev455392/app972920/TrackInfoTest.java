/*
 * Checks the track info lookups against local servers and Robolectric shadows. Each lookup starts
 * with execute and calls back on the main thread; both callbacks append to one shared results
 * list, and awaitResult drains it one entry at a time. The stream statistics test relies on
 * StubServer's status line, whose fields run current, status, peak, max, unique, bitrate and
 * title. The tag tests register metadata on ShadowMediaMetadataRetriever under the same data
 * source the task will open.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.mivorio.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info lookups: a live stream's listener statistics, the tags of a bundled and of a
 * remote file, and the status page rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What a lookup handed its callback, on the main thread. */
    private final List<Object> results = new ArrayList<>();

    /**
     * Error callbacks are joined as html, a space, then the code, so an empty page with code -1
     * arrives as " -1".
     */
    private final ItemActionListener statsListener = new ItemActionListener() {
        @Override
        public void onLookupResult(ListenerStats stats) {
            results.add(stats);
        }

        @Override
        public void onLookupError(String html, int errorCode) {
            results.add(html + " " + errorCode);
        }
    };

    private final ResultCallback tagsCallback = new ResultCallback() {
        @Override
        public void onResult(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    @Test
    public void streamStatisticsComeFromTheStreamServer() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            String stream = "http://localhost:" + server.getPort() + "/stream";
            // Reading 100 bytes ensures the stub's stream handler has already counted this client
            // before the status page is asked, which makes current and unique both 1.
            InputStream listener = new URL(stream).openStream();
            listener.read(new byte[100]);
            new StatsTask(statsListener).execute(stream);
            ListenerStats stats = (ListenerStats) awaitResult();
            // The listener stays open until the result arrives, so the counts are taken while it
            // is connected.
            listener.close();
            assertEquals(1, stats.currentListeners);
            assertEquals(1, stats.uniqueListeners);
            assertEquals(1, stats.online);
            assertEquals("Tone 440 Hz", stats.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedStatusPagesReportTheirHtmlAndACode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The page has no comma-separated status line, so parsing fails and the body comes back
        // with code -3.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Server is busy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closedPort;
        // Binding a free port and closing it at once leaves a port where nothing listens, for the
        // unreachable case (-2).
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            String unparseable = "http://localhost:" + server.getAddress().getPort() + "/stream";
            new StatsTask(statsListener).execute(unparseable);
            assertEquals("<html><body>Server is busy</body></html> -3", awaitResult());
            // a server without a status page (404 here), and no server at all
            String noPage = "http://localhost:" + server.getAddress().getPort() + "/other/stream";
            server.removeContext("/7.html");
            new StatsTask(statsListener).execute(noPage);
            assertEquals(" -1", awaitResult());
            String unreachable = "http://localhost:" + closedPort + "/stream";
            new StatsTask(statsListener).execute(unreachable);
            assertEquals(" -2", awaitResult());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusLineRules() {
        // A successful parse returns 0, reads the fields after the body tag, and keeps everything
        // after the sixth comma as the title, commas included.
        ListenerStats stats = new ListenerStats();
        assertEquals(0, stats.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>"
                + " 5,0,12,100,4,128,Artist - Song, Part 2</BODY></HTML>"));
        assertEquals(Arrays.asList(5, 0, 12, 100, 4, 128), Arrays.asList(stats.currentListeners, stats.online,
                stats.peakListeners, stats.maxListeners, stats.uniqueListeners, stats.bitrate));
        assertEquals("Artist - Song, Part 2", stats.getSongTitle());

        // Without a body tag parse returns -1; too few fields or a field that is not a number
        // returns -3.
        assertEquals(-1, new ListenerStats().parse("5,1,12,100,4,128,Song"));
        assertEquals(-3, new ListenerStats().parse("<body>5,1,12,100,4,128</body>"));
        assertEquals(-3, new ListenerStats().parse("<body>5,1,12,n/a,4,128,Song</body>"));
        // empty() hands out one shared instance whose title is the empty string.
        assertSame(ListenerStats.empty(), ListenerStats.empty());
        assertEquals("", ListenerStats.empty().getSongTitle());
    }

    @Test
    public void anAssetsTagsComeBack() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/tone.wav");
        // The shadow matches metadata by data source, so this must use the same descriptor, offset
        // and length that the task opens.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        new AssetMetadataTask(tagsCallback).execute(file);
        TrackInfo info = (TrackInfo) awaitResult();
        // Album was never registered, so it comes back null.
        assertEquals(Arrays.asList("Tone", "Generator", null, "2024"),
                Arrays.asList(info.getTitle(), info.artist, info.album, info.year));
    }

    @Test
    public void aRemoteFilesTagsComeBackOrNullWhenUnreadable() throws Exception {
        String url = "http://localhost:8765/episode.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");
        new StreamInfoTask(tagsCallback).execute(url);
        assertEquals("Episodes", ((TrackInfo) awaitResult()).album);

        String broken = "http://localhost:8765/broken.mp3";
        // The registered exception makes the retriever fail on this source, and the task then
        // reports null instead of a TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        new StreamInfoTask(tagsCallback).execute(broken);
        assertNull(awaitResult());
    }

    /** Waits for the lookup running in the background to call back on the main thread. */
    private Object awaitResult() throws InterruptedException {
        // Polls for up to ten seconds, idling the main looper each time so callbacks posted there
        // run.
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one result is required, so an extra or missing callback fails the test; removing
        // it leaves the list empty for the next lookup.
        assertEquals(1, results.size());
        return results.remove(0);
    }
}
