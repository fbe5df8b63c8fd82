/*
 * Robolectric tests that drive the Audio532099 page as a user would, against a StubServer. The
 * server serves a temporary copy of the stub files on a free port, with the feed XML rewritten to
 * that port. AppServices runs the app's services, with Manager used in place of the playlist
 * manager. AsyncTasks go to a single background executor, and settle() alternates between the two
 * until the asked work is done. Helpers tap rows, click views and pick menu or context-menu items
 * by their visible titles. The tests cover the list, playback controls, shuffle and repeat,
 * sharing, refreshing and cancelling, scrolling to the current track, track info (including
 * rotations and failures), setting system sounds and downloading.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.stubs.MediaStoreStub;
import com.mivorio.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio532099 page's jobs, driven as a user drives them: its list, controls, menus and
 * context menus, with its services running and its remote files, feed and stream on localhost.
 * The tests run in a sandbox of their own (a package of their own to instrument), where the
 * activities' shadow is PlatformDialogs, not one another test class made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformDialogs.class, instrumentedPackages = "com.mivorio.dialogs")
public class Audio532099Test {
    /**
     * Static because the Manager instance is made for the test, not by it. One test points it at a
     * second, slow server, and setUp sets it again for every test.
     */
    private static int port;

    /**
     * The served web root, which the rule deletes after each test.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    private StubServer server;
    private AppServices services;
    private ActivityController<Audio532099> controller;
    private Audio532099 page;
    /** The thread the page's lookups and list checks run on. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    /** The page's manager, reading the page's track arrays with the test server's port. */
    public static class Manager extends Audio532099_PlaylistManager {
        @Override
        public Resources getResources() {
            // The port is read on each call, so a reassignment mid-test takes effect on the
            // manager's next request.
            return LocalPort.resources(super.getResources(), port);
        }
    }

    private static String local(String text) {
        // Applies the current test port to the text, the same way Manager does for resources.
        // setUp runs it on each copied .xml file.
        return LocalPort.local(text, port);
    }

    @Before
    public void setUp() throws Exception {
        // The page's files, served on a free port
        File folder = www.newFolder("Audio532099");
        // The property is set only around the start call so that this server serves the temporary
        // root. It is cleared right after so it does not carry into anything started later. Port 0
        // asks for a free port, which getPort reports.
        System.setProperty("stub.www", www.getRoot().getPath());
        server = StubServer.start(0);
        System.clearProperty("stub.www");
        port = server.getPort();
        // Every stub file is copied into the served folder. Only .xml files are rewritten, and
        // audio and other files keep their bytes unchanged.
        for (File file : new File("stubs/server/www/Audio532099").listFiles()) {
            byte[] data = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".xml")) {
                data = local(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            Files.write(new File(folder, file.getName()).toPath(), data);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the single background thread instead of waiting in Robolectric's
        // paused queue, so settle can wait on them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every source lasts 5000 ms. The controls test checks this value as the seek bar's
        // maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        services = new AppServices().use(Audio532099_PlaylistManager.class, Manager.class);
        controller = Robolectric.buildActivity(Audio532099.class).setup();
        page = controller.get();
        // Settling here means every test starts with the list already loaded.
        settle();
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts any task still blocked, such as the rotation test's latch wait.
        background.shutdownNow();
        server.stop();
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /** Lets the services, the background work and the main thread finish what was asked. */
    private void settle() {
        // Three rounds cover work that hops from a service to the background thread and back
        // several times. Work nested deeper than that stays pending. Submitting an empty task and
        // waiting on it blocks until everything queued before it on the single thread has run. The
        // final services.settle handles what the last background round posted.
        for (int round = 0; round < 3; round++) {
            services.settle();
            try {
                background.submit(() -> { }).get();
            } catch (Exception e) {
                // Interrupts and task failures surface as assertion errors, so the test fails
                // right where it waited.
                throw new AssertionError(e);
            }
        }
        services.settle();
    }

    // ---- the user's hands ----

    private RecyclerView list() {
        return page.findViewById(R.id.recycler);
    }

    private List<String> titles() {
        // Titles come from the adapter, not the views, so rows scrolled off screen are counted
        // too.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row of that track, scrolled into view. */
    private View row(int position) {
        // Idling lets the list lay out the scrolled-to position. Without it,
        // findViewHolderForAdapterPosition could find no holder for a row off screen.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        settle();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        settle();
    }

    private MenuItem option(int id) {
        // The page's options live in its toolbar's menu, so items are looked up there rather than
        // through an options menu callback.
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void choose(int id) {
        page.onOptionsItemSelected(option(id));
        settle();
    }

    /** The item of that title in the row's context menu (a long press). */
    private MenuItem item(int row, String title) {
        // The context menu is built as a long press would build it. The item is then found by
        // title so tests use the labels a user sees, and a missing title fails with the menu's
        // contents.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No " + title + " in " + menu);
    }

    private void choose(int row, String title) {
        page.onContextItemSelected(item(row, title));
        settle();
    }

    private AudioService player() {
        return services.get(AudioService.class);
    }

    private String url(String name) {
        // Built from the current port, so URLs match the ones rewritten into the served feed.
        return "http://localhost:" + port + "/Audio532099/" + name;
    }

    // ---- the jobs ----

    @Test
    public void theHomePageListsThePageWhichListsItsTracks() {
        List<String> classes = Arrays.asList(page.getResources().getStringArray(R.array.home_page_classes));
        // The page's title on the home page is the entry at the same index in home_page_titles as
        // its class name in home_page_classes.
        int index = classes.indexOf(Audio532099.class.getName());
        assertEquals("Sounds", page.getResources().getStringArray(R.array.home_page_titles)[index]);
        assertEquals("Sounds", page.getTitle().toString());
        assertEquals(Arrays.asList("Chime", "Bell", "Live tone", "Episode 1", "Episode 2"), titles());
        assertEquals("Bell", text(list().getChildAt(1), R.id.row_title));
        assertEquals("An 880 Hz tone on the web", text(list().getChildAt(1), R.id.row_description));
    }

    @Test
    public void aTapPlaysTheTrack() {
        tap(1);
        assertTrue(player().isPlaying());
        // Bell plays from the stub server, so its item's URI is the served URL with this test's
        // port.
        assertEquals(url("bell.wav"), player().getCurrentItem().uri);
        assertEquals("Bell", text(page.findViewById(R.id.music_controls), R.id.track_title));
        // While a track plays, the play button hides and pause shows in its place.
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theControlsAndTheMenuDriveThePlayer() {
        tap(0);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("Bell", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", player().getCurrentItem().title);

        SeekBar seekBar = page.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would call it. The player
        // seeks to 2000 ms, which the time label shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle();
        assertEquals(2000, player().getPosition());
        assertEquals("0:02", text(page.findViewById(R.id.music_controls), R.id.time_current));

        click(R.id.stop);
        assertTrue(player().isStopped());
        // The track is tapped again first, so that the Stop menu item acts on a playing track.
        tap(0);
        choose(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheIconsAndTheMenu() {
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // Each tap on the repeat icon moves one step: ONE_TRACK, then ALL_TRACKS, then OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // The menu shows the modes chosen, on this page and the next one opened
        page.onPrepareOptionsMenu(((Toolbar) page.findViewById(R.id.toolbar)).getMenu());
        assertTrue(option(R.id.repeat_mode_single).isChecked());
        assertTrue(option(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareTellsWhatIsPlayingOrTheTrackChosen() {
        tap(1);
        choose(R.id.share);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Sharing the playing remote track adds its URL after the title. The bundled chime, shared
        // from its row, gives only its title.
        assertEquals("Listening to Bell " + url("bell.wav"), sent.getStringExtra(Intent.EXTRA_TEXT));

        choose(0, "Share");
        assertEquals("Listening to Chime", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshFetchesTheFeedAgainAndStopsItsSpinner() throws Exception {
        File feed = new File(www.getRoot(), "Audio532099/feed.xml");
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // The served feed is edited in place. The new item reuses episode1.wav's URL and should
        // land sixth, after the five rows already listed.
        Files.write(feed.toPath(), xml.replace("</channel>", "<item><title>Episode 3</title>"
                + "<enclosure url=\"" + url("episode1.wav") + "\"/></item></channel>").getBytes(StandardCharsets.UTF_8));
        page.onOptionsItemSelected(option(R.id.refresh));
        // The expanded action view is the refresh spinner. It must collapse once the manager
        // reports the load done.
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        settle();
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        assertEquals("Episode 3", titles().get(5));
    }

    @Test
    public void aRefreshCancelledWhileTheFeedLoadsStopsTheSpinner() throws Exception {
        // A feed whose items come slowly
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The latch opens once the first item is flushed, so the cancel arrives while the feed is
        // still streaming. Sending headers with length 0 makes the response chunked. The 500
        // items, 20 ms apart, outlast the test, and a write failing once the client closes ends
        // the handler.
        CountDownLatch asked = new CountDownLatch(1);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<rss version=\"2.0\"><channel><title>Slow</title>".getBytes(StandardCharsets.UTF_8));
                for (int i = 0; i < 500; i++) {
                    out.write("<item><title>More</title></item>".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    asked.countDown();
                    Thread.sleep(20);
                }
            } catch (Exception closedByClient) {
            }
        });
        slow.start();
        // Switching the static port sends the Manager's next feed request to the slow server
        // instead of the StubServer.
        port = slow.getAddress().getPort();
        try {
            page.onOptionsItemSelected(option(R.id.refresh));
            Audio532099_PlaylistManager manager = services.get(Audio532099_PlaylistManager.class);
            // The test delivers the refresh intent to the manager itself with start id 1, then the
            // cancel intent with start id 2 while the load is still running.
            manager.onStartCommand(shadowOf(page.getApplication()).getNextStartedService(), 0, 1);
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(new Intent(Audio532099_PlaylistManager.ACTION_CANCEL, null, page, Manager.class), 0, 2);
            settle();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio532099_PlaylistManager.getStatus(page));
            assertFalse(option(R.id.refresh).isActionViewExpanded());
        } finally {
            // The slow server is stopped whether or not the assertions pass.
            slow.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackScrollsTheListToIt() {
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        tap(4);
        assertEquals("Episode 2", player().getCurrentItem().title);
        list().scrollToPosition(0);
        settle();
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        assertTrue(layout.findLastVisibleItemPosition() < 4);

        // Resetting the toasts lets a count of zero prove that jumping to a playing track shows no
        // toast.
        ShadowToast.reset();
        choose(R.id.goto_current_track);
        assertEquals(4, layout.findLastVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The bundled chime's artist tag. */
    private void tagChime() throws Exception {
        // Robolectric keys a file-descriptor data source by this transform, here "asset " plus the
        // offset. The metadata registered here therefore matches the page's retriever when it
        // opens the same asset at the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset " + offset);
        try (AssetFileDescriptor chime = page.getAssets().openFd("Audio532099/chime.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(),
                    chime.getStartOffset(), chime.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        }
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStreamsListeners() throws Exception {
        tagChime();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url("bell.wav")),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");

        choose(0, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chime", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        // A tag that is absent leaves its field hidden rather than empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        dialog.dismiss();

        choose(1, "Track info");
        assertEquals("Bells", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.album_text));
        ShadowDialog.getLatestDialog().dismiss();

        choose(2, "Track info");
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live tone\n\nTone 440 Hz", text(info, R.id.title_text));
        // The StubServer's status page reports the stream online with no listeners.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\n0 listeners (0 unique)"));
    }

    @Test
    public void anUnreachableStreamsInfoEndsInAToast() throws Exception {
        // With the server stopped, the lookup cannot connect, so it ends in the toast and no
        // showing dialog.
        server.stop();
        choose(2, "Track info");
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Asked again: a server without a status page; the next time the track shows unasked
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // An HttpServer with no contexts answers every path with 404, so this lookup fails on the
        // status page rather than on the connection. After that, the page stops asking for that
        // stream and shows the track from its own data.
        noStatus.start();
        try {
            ShadowToast.reset();
            choose(2, "Track info");
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            choose(2, "Track info");
            assertEquals(0, ShadowToast.shownToastCount());
            assertEquals("Live tone", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        } finally {
            noStatus.stop(0);
        }
    }

    @Test
    public void theTrackInfoDialogSurvivesARotation() throws Exception {
        choose(1, "Track info");
        // recreate builds a new activity, as a rotation does, so page must be fetched again.
        // settle then reloads its list and restores the dialog.
        controller.recreate();
        page = controller.get();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bell", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("An 880 Hz tone on the web", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(5, titles().size());
        dialog.dismiss();

        // Turned while a bundled track's info is looked up (before its list is loaded again)
        tagChime();
        // The blocked task holds the single background thread, so the lookup queued by the context
        // item cannot run until after the recreate. Releasing the latch lets it finish against the
        // new activity.
        CountDownLatch busy = new CountDownLatch(1);
        background.submit(() -> busy.await(10, TimeUnit.SECONDS));
        page.onContextItemSelected(item(0, "Track info"));
        controller.recreate();
        busy.countDown();
        page = controller.get();
        settle();
        assertEquals("Chime", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone maker", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void aTrackBecomesTheRingtoneTheNotificationAndTheAlarmSound() {
        // The stub MediaStore provider receives the media entries that setting a ringtone inserts.
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStoreStub.AUTHORITIES);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) page.getSystemService(Context.APP_OPS_SERVICE));
        // Write-settings access is refused first, so choosing the ringtone has to send the user to
        // the system settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), page.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        // The user lets the app change the system settings, then lets it save into storage
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The access is granted before the settings result returns. The page then asks for storage
        // permission, and its grant completes the pending ringtone.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), page.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The later notification and alarm choices need no prompts, since both grants are already
        // held.
        settle();
        choose(0, "Set as notification sound");
        choose(0, "Set as alarm sound");

        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(page, types[i]));
            // Each sound type gets a default URI, and each public folder gets a chime.wav copy of
            // the expected length.
            assertEquals(2044, new File(Environment.getExternalStoragePublicDirectory(folders[i]), "chime.wav").length());
        }
    }

    @Test
    public void theRemoteTrackDownloadsPlaysAfterwardsCancelsAndIsDeleted() throws Exception {
        AudioCacheService cache = services.get(AudioCacheService.class);
        String bell = url("bell.wav");
        choose(1, "Download");
        // Download completes during settle, and the cache then maps the URL to a file of the
        // served length.
        assertTrue(cache.isCached(bell));
        File file = new File(cache.getFilePath(bell));
        assertEquals(2044, file.length());
        // The page's check of its list, on a new list, keeps the download
        controller.recreate();
        page = controller.get();
        settle();
        assertTrue(cache.isCached(bell));
        choose(1, "Play");
        // A cached track plays from its local file, not as a stream.
        assertTrue(player().isPlaying() && !player().isStreaming());

        choose(1, "Delete download");
        assertFalse(file.exists() || cache.isCached(bell));

        choose(1, "Download and play");
        assertTrue(cache.isCached(bell));
        assertTrue(player().isPlaying() && !player().isStreaming());
        assertEquals("Bell", player().getCurrentItem().title);

        // A download cancelled before it ran (the downloader is busy with another) leaves no file
        String episode = url("episode1.wav");
        // Both the download and its cancel are queued while the downloader works on another job.
        // The download therefore never starts, and after settle its item is marked CANCELLED with
        // no file written.
        services.whileDownloaderBusy(() -> {
            page.onContextItemSelected(item(3, "Download"));
            return page.onContextItemSelected(item(3, "Cancel download"));
        });
        settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(episode).state);
        assertFalse(cache.isCached(episode) || new File(cache.getFilePath(episode)).exists());

        // A download lost behind the cache's back is no longer offered once the list is checked
        assertTrue(file.delete());
        controller.recreate();
        page = controller.get();
        settle();
        assertFalse(cache.isCached(bell));
    }
}
