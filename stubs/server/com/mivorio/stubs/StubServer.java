package com.mivorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in, on localhost, for the SHOUTcast-style server of the app's live-stream tracks and for
 * the web servers of its remote files and feeds. It serves
 * - /stream: an endless live stream, a generated 440 Hz tone (WAV, 8 kHz, 16-bit mono) sent in
 *   real time, to at most MAX_LISTENERS clients at once;
 * - /7.html: the stream's status line "current listeners,stream status,peak listeners,max
 *   listeners,unique listeners,bitrate,song title": the clients connected to /stream now, 1 (the
 *   tone always plays), the most seen at once, MAX_LISTENERS, the distinct client addresses
 *   connected now, 128 kbps and the tone's name;
 * - any other path: the file of that name under stubs/server/www (-Dstub.www).
 * The port is -Dstub.port, default 8765; start(0) takes a free one.
 */
public final class StubServer {
    public static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;
    private static final String SONG_TITLE = "Tone 440 Hz";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File www;
    /** The clients connected to the stream, with their addresses. */
    private final Map<HttpExchange, String> listeners = new ConcurrentHashMap<>();
    private int peakListeners;
    private volatile boolean running = true;

    private StubServer(int port, File www) throws IOException {
        this.www = www.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/", this::file);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on the port -Dstub.port, default 8765. */
    public static StubServer start() throws IOException {
        return start(Integer.getInteger("stub.port", 8765));
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("stub.www", "stubs/server/www")));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
            for (long sample = 0; running; ) {
                for (int i = 0; i < chunk.length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                    chunk[i] = (byte) value;
                    chunk[i + 1] = (byte) (value >> 8);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the server stops
        } finally {
            listeners.remove(exchange);
            exchange.close();
        }
    }

    /** A WAV header whose sizes say "endless". */
    private static byte[] wavHeader() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    private void status(HttpExchange exchange) throws IOException {
        int current;
        int peak;
        int unique;
        synchronized (this) {
            current = listeners.size();
            peak = peakListeners;
            unique = new HashSet<>(listeners.values()).size();
        }
        String line = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + "," + SAMPLE_RATE * 16 / 1000 + "," + SONG_TITLE;
        send(exchange, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(www, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(www.getPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
