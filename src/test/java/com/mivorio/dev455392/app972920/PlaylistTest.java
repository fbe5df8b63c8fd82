/*
 * Checks the playlist model through four Robolectric tests that share two helpers: playlist builds
 * a list of n remote tracks with one owner class, and advance calls next repeatedly and records
 * each index reached. The repeat and shuffle tests drive one list through several mode changes in
 * sequence, so each assertion depends on the index the previous step left behind. The save test
 * writes a shuffled list to app storage through Loader, reads it into a new Playlist and compares
 * play order step by step. The test context comes from the Robolectric application.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the playlist model rests on: play order with repeat and shuffle, the track-type
 * words, and the saved JSON file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Track i gets the file i.mp3 on localhost, the title "Track i" and the type word "remote",
     * and the third array is passed empty. The owner class name is set on the builder before build
     * so the save test can check that it survives. The name "Page/list" yields the folder "Page",
     * the part before the slash, as the save test asserts.
     */
    static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "remote";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Page/list", "List")
                .addTracks(files, titles, new String[0], types);
        builder.ownerClassName = "com.mivorio.dev455392.app972920.HomeActivity";
        return builder.build();
    }

    /**
     * The loop stops as soon as next returns false, so the result holds only the indices actually
     * reached; with repeat off and three tracks, asking for 5 completed advances from -1 yields
     * [0, 1, 2].
     */
    private static List<Integer> advance(Playlist playlist, Playlist.AdvanceReason reason, int times) {
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < times && playlist.next(reason); i++) {
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        Playlist playlist = playlist(3);
        // A new list starts before its first track, at -1, so the first next lands on 0.
        assertEquals(-1, playlist.getCurrentIndex());
        // Off: a completed last track ends the list, a manual next wraps
        assertEquals(List.of(0, 1, 2), advance(playlist, Playlist.AdvanceReason.COMPLETED, 5));
        assertEquals(2, playlist.getCurrentIndex());
        // From the last index 2, a manual next wraps to 0 even with repeat off.
        assertEquals(List.of(0), advance(playlist, Playlist.AdvanceReason.MANUAL, 1));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // From index 1 with repeat all, completed advances go to 2, wrap to 0, then reach 1.
        assertEquals(List.of(2, 0, 1), advance(playlist, Playlist.AdvanceReason.COMPLETED, 3));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one replays index 1 on each completion, but the manual next that follows still
        // moves on to 2.
        assertEquals(List.of(1, 1), advance(playlist, Playlist.AdvanceReason.COMPLETED, 2));
        assertEquals(List.of(2), advance(playlist, Playlist.AdvanceReason.MANUAL, 1));

        playlist.setCurrentIndex(0);
        // previous from the first track wraps to the last one, index 2 of 3.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(5);
        Set<List<Integer>> orders = new HashSet<>();
        for (int round = 0; round < 5; round++) {
            // Each round resets to 5, because the previous round's advances left the list on
            // another track, and only then shuffles, so that the order starts from the current
            // track.
            playlist.setCurrentIndex(5);
            playlist.shuffle();
            // Asking for 20 advances over 8 tracks with repeat off stops after the 7 other tracks,
            // none repeated; track 5 is already current and is not visited again.
            List<Integer> visited = advance(playlist, Playlist.AdvanceReason.COMPLETED, 20);
            assertEquals(7, visited.size());
            assertFalse(visited.contains(5));
            assertEquals(7, new HashSet<>(visited).size());
            // previous() walks the same order back
            playlist.previous();
            // After the walk the current track is visited[6], the last one, and previous must step
            // back to visited[5], its predecessor in the shuffled order.
            assertEquals((int) visited.get(5), playlist.getCurrentIndex());
            orders.add(visited);
        }
        // At least two of the five rounds must differ, which shows that shuffle draws a new order
        // each time.
        assertTrue(orders.size() > 1);

        // Sequential mode keeps the list's own order, whatever was shuffled
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        // With shuffle off, the next two tracks from 3 are 4 and 5, even though an order was
        // shuffled earlier.
        assertEquals(List.of(4, 5), advance(playlist, Playlist.AdvanceReason.MANUAL, 2));
    }

    @Test
    public void trackTypeWordsAndComparisons() {
        // Four files get three titles, one entry in the third array and four type words. The
        // missing title becomes empty, type words match regardless of case and surrounding spaces,
        // and the unknown word "other" falls back to FILE.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio1/list", "List")
                .addTracks(new String[] {"a.ogg", "http://h/b.mp3", "http://h/live", "c.ogg"},
                        new String[] {"A", "B", "C"}, new String[] {"a"}, new String[] {"FILE", " remote", "Stream ", "other"})
                .build();
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(0).type);
        assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(1).type);
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(2).type);
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(3).type);
        assertEquals("", playlist.getItem(3).title);
        assertEquals("Audio1", playlist.folder);
        assertEquals(2, playlist.indexOfUri("http://h/live"));
        // An empty item belongs to no list, so indexOf returns -1.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));

        Playlist other = playlist(3);
        assertFalse(playlist.isSameAs(null));
        // isSameAs holds between two helper lists, which share a name and an owner, even when
        // their track counts differ. matches also compares the tracks, so 3 against 1 fails and 3
        // against 3 passes.
        assertTrue(other.isSameAs(playlist(1)));
        assertFalse(other.matches(playlist(1)));
        assertTrue(other.matches(playlist(3)));
        // The same tracks in another play order are not identical: a page shuffles both lists
        Playlist shuffled = playlist(8);
        Playlist reshuffled = playlist(8);
        shuffled.shuffleMode = reshuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Two unshuffled lists of the same eight tracks are identical. Once one is shuffled they
        // still match but are no longer identical, so identity covers play order and matching does
        // not.
        assertTrue(shuffled.isIdenticalTo(reshuffled));
        shuffled.shuffle();
        assertFalse(shuffled.isIdenticalTo(reshuffled));
        assertTrue(shuffled.matches(reshuffled));
    }

    @Test
    public void savedPlaylistReadsBackTheSame() throws Exception {
        Playlist saved = playlist(6);
        saved.title = "Talks";
        saved.author = "Ann";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(4);
        saved.shuffle();
        // An item field changed after building checks that per-item fields are written too.
        saved.getItem(2).year = "1999";
        // Taken before saving, so the stored timestamp can be bounded by this value and the time
        // after loading.
        long before = System.currentTimeMillis();
        new Playlist.Loader(saved).save(context, "round.json");

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "round.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.createPlaylist(context);
        // The loaded list keeps the shuffled order and the current index 4.
        assertTrue(loaded.isIdenticalTo(saved));
        assertEquals(4, loaded.getCurrentIndex());
        assertEquals("Talks", loaded.title);
        assertEquals("Ann", loaded.author);
        assertEquals("Page", loaded.folder);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("1999", loaded.getItem(2).year);
        // A loaded list comes back in the Stopped state.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
        // Five manual steps taken in turn on both lists must land on the same indices each time,
        // so the restored shuffle order and repeat mode continue the walk identically.
        for (int i = 0; i < 5; i++) {
            saved.next(Playlist.AdvanceReason.MANUAL);
            loaded.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
        }

        try {
            // A file that does not exist makes load throw FileNotFoundException instead of only
            // marking the loader as failed.
            new Playlist.Loader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // The single track here is an empty object, so load returns normally but reports
            // failure and leaves the LOADING state.
            out.write("{\"timestamp\": 1, \"playlist\": {\"tracks\": [{}]}}".getBytes("UTF-8"));
        }
        Playlist.Loader bad = new Playlist.Loader();
        bad.load(context, "bad.json");
        assertTrue(bad.hasFailed());
        assertNotEquals(Playlist.Loader.LoaderState.LOADING, bad.state);
    }
}
