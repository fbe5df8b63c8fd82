/*
 * Robolectric tests for the track list adapter, each hosting a RecyclerView in the home activity.
 * The adapter takes a tap callback, a context-menu builder, a playlist and a row layout. The first
 * test checks titles, the current track's indicator, tap and long-press positions, and that a null
 * playlist clears the rows. The second registers a cache map and checks which menu group ids a
 * downloadable track offers in each cache state, and that a stream offers none.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The track list: rows show the tracks and which one is current and playing; a tap plays, a
 * long press builds the row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksAndAnswerTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        // The test expects each helper track's title to end in its index, so row 2 reads "Track
        // 2".
        Playlist playlist = PlaylistTest.playlist(3);
        playlist.setCurrentIndex(1);
        // With index 1 current and playing, only row 1 may show its indicator, as the play
        // drawable; the other rows keep theirs INVISIBLE, so the space stays taken.
        playlist.playbackState = AudioService.PlaybackState.Playing;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("play " + position),
                (ContextMenu menu, int position) -> {
                    calls.add("menu " + position);
                    menu.add(0, position, 0, "Share");
                }, playlist, R.layout.audio_list_row));
        activity.setContentView(list);
        // The RecyclerView creates and binds its rows only once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(2);
        assertEquals("Track 2", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.row_description).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(android.R.drawable.ic_media_play,
                shadowOf(((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.row_indicator))
                        .getDrawable()).getCreatedFromResId());

        row.performClick();
        assertTrue(row.performLongClick());
        // The tap and the long press must both report the row's own position, in that order.
        assertEquals(List.of("play 2", "menu 2"), calls);

        // A playlist handed over later replaces the rows
        ((PlaylistAdapter) list.getAdapter()).setPlaylist(null);
        shadowOf(Looper.getMainLooper()).idle();
        // A forced measure and layout makes the RecyclerView drop its old children before the
        // count is read.
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aDownloadableTracksMenuOffersTheCacheActionsOfItsState() {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AudioItem remote = new AudioItem("http://localhost/a.wav", "Remote", AudioItem.TrackType.REMOTE);
        Playlist playlist = new Playlist("Test/list", List.of(remote,
                new AudioItem("http://localhost/stream", "Live", AudioItem.TrackType.STREAM)));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> { }, (menu, position) -> { }, playlist, R.layout.audio_list_row));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        // The adapter is expected to look up cache state in the map registered under this file
        // name. The map is unregistered in finally so other tests don't see it.
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        try {
            // Each expected list holds the group ids the row's menu adds for the cache state set
            // just before it; a track not in the map gets the first list.
            assertEquals(List.of(11, 12, 15), offeredGroups(list.getChildAt(0)));
            cache.setStatus(remote.uri, CacheItem.CacheState.DOWNLOADING);
            assertEquals(List.of(13), offeredGroups(list.getChildAt(0)));
            cache.setDownloaded(remote.uri, true);
            cache.setStatus(remote.uri, CacheItem.CacheState.DOWNLOADED);
            assertEquals(List.of(14, 18, 19), offeredGroups(list.getChildAt(0)));
            cache.setStatus(remote.uri, CacheItem.CacheState.PLAYING);
            assertEquals(List.of(16, 17, 18), offeredGroups(list.getChildAt(0)));
            // The stream row adds no items, whatever the cache holds.
            assertEquals(List.of(), offeredGroups(list.getChildAt(1)));
        } finally {
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }

    private static List<Integer> offeredGroups(View row) {
        final List<Integer> groups = new ArrayList<>();
        // A proxy ContextMenu that records the first argument, the group id, of each four-argument
        // add; every other call returns null.
        ContextMenu menu = (ContextMenu) java.lang.reflect.Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                    }
                    return null;
                });
        ((View.OnCreateContextMenuListener) ((RecyclerView) row.getParent()).getChildViewHolder(row)).onCreateContextMenu(menu, row, null);
        return groups;
    }
}
