package com.mivorio.dev455392.app972920;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A page's list of tracks: its texts, the page it belongs to, its current track, and its repeat
 * and shuffle modes. Built from the page's string arrays by PlaylistBuilder, kept as a JSON file
 * by Loader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** A playlist with feed tracks is expanded by its page's playlist manager. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the current track moves on: the listener asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String category;
    public String artist;
    public String album;
    /** The assets folder of the playlist's "file" tracks: the part of the id before its last '/'. */
    public String folder;
    /** The class name of the page the playlist belongs to. */
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order in shuffle mode: order[position] is a track index. */
    private int[] order;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = folderOf(id);
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    static String folderOf(String id) {
        int slash = id == null ? -1 : id.lastIndexOf('/');
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * The track-type words of a page's track types array: "file" is a sound bundled in assets
     * under the playlist's folder, "remote" a file at a URL, "stream" a live stream at a URL and
     * "feed" an RSS feed whose items become remote tracks when the playlist is expanded. Case and
     * surrounding blanks do not matter; any other word reads as "file".
     */
    static AudioItem.TrackType trackType(String word) {
        switch (word == null ? "" : word.trim().toLowerCase(Locale.US)) {
            case "remote": return AudioItem.TrackType.REMOTE;
            case "stream": return AudioItem.TrackType.STREAM;
            case "feed": return AudioItem.TrackType.FEED;
            default: return AudioItem.TrackType.FILE;
        }
    }

    /**
     * True when one of the tracks is a feed, so the playlist must be expanded (and saved) by the
     * page's playlist manager instead of being built at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        int count = resources.getStringArray(filesRes).length;
        for (int i = 0; i < types.length && i < count; i++) {
            if (trackType(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Comparisons keep no state between calls, so there is nothing to clear. */
    public static void resetComparison() {
    }

    /** The same playlist: the same id, whatever its tracks. Accepts null. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks at the same indexes. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same object, or the same tracks played in the same order. */
    public boolean isIdenticalTo(Playlist other) {
        return other == this || (matches(other) && shuffleMode == other.shuffleMode
                && (shuffleMode != ShuffleMode.SHUFFLE || Arrays.equals(order, other.order)));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index (an asset path under the folder, or a URL), or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the next track in play order current. After the last one it wraps to the first,
     * except when a track completed and repeat is off: then it returns false and nothing moves.
     * A completed track repeats itself in ONE_TRACK mode.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Makes the previous track in play order current; before the first comes the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Draws a new play order for shuffle mode. The current track comes first, so the others
     * follow it.
     */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int p = 1; p < order.length; p++) {
            if (order[p] == currentIndex) {
                order[p] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE || index < 0) {
            return index;
        }
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from a page's four parallel string arrays: files (an asset path, or a
     * URL), titles, descriptions and track types (see trackType). Built from a Context by the
     * page, or from an (id, title) by the playlist manager, where build() is the slow expansion:
     * each feed track is fetched and its items take its place as remote tracks, and the
     * playlist's title, description, imageUrl, author, link and category become the feed
     * channel's. cancel() may be called from another thread while build() runs.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Becomes the playlist's id; its folder is the part before the last '/'. */
        public String name;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String category;
        public String artist;
        public String album;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                                         int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** One track per file; a missing title, description or type counts as empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                AudioItem track = new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        trackType(i < trackTypes.length ? trackTypes[i] : ""));
                track.description = i < descriptions.length ? descriptions[i] : "";
                tracks.add(track);
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            if (!moveTo(State.RUNNING)) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem track : tracks) {
                    if (track.type == AudioItem.TrackType.FEED) {
                        readFeed(track.uri, items);
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                moveTo(State.FAILED);
                return null;
            } catch (RuntimeException e) {
                // A feed that cancel() disconnects may break off with any exception
                if (!isCancelled()) {
                    throw e;
                }
                return null;
            }
            if (!moveTo(State.DONE)) {
                return null;
            }
            Playlist playlist = new Playlist(name, items);
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.category = category;
            playlist.artist = artist;
            playlist.album = album;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Stops a pending or running build: a feed being read is disconnected, and its reading
         * stops at the latest with the next data that arrives.
         */
        public void cancel() {
            if (moveTo(State.CANCELLED)) {
                HttpURLConnection running = connection;
                if (running != null) {
                    running.disconnect();
                }
            }
        }

        /** Only a pending or running build changes state, so a cancel is never overwritten. */
        private synchronized boolean moveTo(State next) {
            boolean allowed = state == State.PENDING || (state == State.RUNNING && next != State.RUNNING);
            if (allowed) {
                state = next;
            }
            return allowed;
        }

        private void readFeed(String feedUrl, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = feed;
            try {
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                feed.setConnectTimeout(15000);
                feed.setReadTimeout(30000);
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + feed.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(feed.getInputStream(), null);
                parseFeed(parser, items);
            } finally {
                connection = null;
                feed.disconnect();
            }
        }

        /**
         * RSS 2.0: an rss element holding a channel with its title, description, link, category,
         * itunes:author and image (an image/url or an itunes:image href), and items whose enclosure url is
         * the track. Items without an enclosure are skipped.
         */
        private void parseFeed(XmlPullParser parser, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            boolean channel = false;
            AudioItem item = null;
            String path = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                if (event == XmlPullParser.END_TAG) {
                    if (path.equals("/rss/channel/item") && item.uri != null) {
                        items.add(item);
                    }
                    path = path.substring(0, path.lastIndexOf('/'));
                } else if (event == XmlPullParser.START_TAG) {
                    path = path + "/" + parser.getName();
                    switch (path) {
                        case "/rss/channel": channel = true; break;
                        case "/rss/channel/item": item = new AudioItem(null, "", AudioItem.TrackType.REMOTE); break;
                        case "/rss/channel/item/enclosure": item.uri = parser.getAttributeValue(null, "url"); break;
                        case "/rss/channel/itunes:image": imageUrl = parser.getAttributeValue(null, "href"); break;
                        case "/rss/channel/title": title = parser.nextText(); break;
                        case "/rss/channel/description": description = parser.nextText(); break;
                        case "/rss/channel/link": link = parser.nextText(); break;
                        case "/rss/channel/category": category = parser.nextText(); break;
                        case "/rss/channel/itunes:author": author = parser.nextText(); break;
                        case "/rss/channel/image/url": imageUrl = parser.nextText(); break;
                        case "/rss/channel/item/title": item.title = parser.nextText(); break;
                        case "/rss/channel/item/description": item.description = parser.nextText(); break;
                    }
                    // nextText() stops on the element's end tag, which the loop then does not see
                    if (parser.getEventType() == XmlPullParser.END_TAG) {
                        path = path.substring(0, path.lastIndexOf('/'));
                    }
                }
            }
            if (!channel) {
                throw new XmlPullParserException("not an RSS feed");
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time it was saved
     * (timestamp, in ms). A missing file throws FileNotFoundException and a file that is not a
     * saved playlist fails (hasFailed). A load can be cancelled from another thread by setting
     * state to CANCELLED.
     */
    public static class Loader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            moveTo(LoaderState.LOADING);
            StringBuilder json = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
            try {
                char[] buffer = new char[4096];
                for (int n = reader.read(buffer); n != -1 && !isCancelled(); n = reader.read(buffer)) {
                    json.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject root = new JSONObject(json.toString());
                timestamp = root.getLong("timestamp");
                playlist = fromJson(root.getJSONObject("playlist"));
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.SAVING);
            byte[] json;
            try {
                JSONObject root = new JSONObject();
                timestamp = System.currentTimeMillis();
                root.put("timestamp", timestamp);
                root.put("playlist", toJson(playlist));
                json = root.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json);
            } finally {
                out.close();
            }
            moveTo(LoaderState.DONE);
        }

        /** The loaded playlist. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** A cancelled loader stays cancelled. */
        private synchronized void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("link", playlist.link)
                    .put("category", playlist.category).put("artist", playlist.artist)
                    .put("album", playlist.album).put("folder", playlist.folder)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("expandMode", playlist.expandMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                order.put(playlist.order[i]);
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("type", item.type.name()).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("description", item.description).put("shoutcast", item.shoutcast));
            }
            return json.put("order", order).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", "");
                item.album = track.optString("album", "");
                item.year = track.optString("year", "");
                item.description = track.optString("description", "");
                item.shoutcast = track.optString("shoutcast", "");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            playlist.category = json.optString("category", null);
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.folder = json.optString("folder", playlist.folder);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length() && i < playlist.order.length; i++) {
                playlist.order[i] = order.getInt(i);
            }
            return playlist;
        }
    }
}
