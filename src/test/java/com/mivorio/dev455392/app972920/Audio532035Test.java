/*
 * In setUp, each test starts a StubServer on a free port that serves a copy of the page's files
 * with their addresses set to that port. AsyncTasks run inline, every media file reports 5000 ms,
 * and the app's services start through AppServices with the playlist manager replaced by Manager.
 * Tests act through helpers (row, click, menu, pick, choose), most of which settle the services
 * after the step. They read results back from the player service, the views, toasts and dialogs.
 * tearDown takes things down in reverse and registers null for the cache map.
 */
package com.mivorio.dev455392.app972920;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.stubs.MediaStoreStub;
import com.mivorio.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * The Audio532035 page's jobs, driven as a user does: its rows, controls, options and context
 * menus, with its services running and its remote tracks, feed and stream served on localhost.
 */
@RunWith(RobolectricTestRunner.class)
// The platform's managed dialogs, in a sandbox of its own (the instrumented stand-ins make it one):
// a sandbox keeps the shadow it first made for an activity class.
@Config(shadows = PlatformDialogs.class, instrumentedPackages = "com.mivorio.stubs")
public class Audio532035Test {
    /**
     * Static because Manager is a static nested class made by AppServices and reads the port only
     * through this field; setUp sets it anew for each test.
     */
    private static int port;

    /**
     * Holds the served copy of the page's files; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File feed;
    private AppServices services;
    private ActivityController<Audio532035> controller;
    private Audio532035 page;

    /** The page's playlist manager, reading its track arrays with the test server's port. */
    public static class Manager extends Audio532035_PlaylistManager {
        @Override
        public Resources getResources() {
            return LocalPort.resources(super.getResources(), port);
        }
    }

    /**
     * Applies LocalPort's rewrite with the current port; tests pass in the addresses they expect
     * so these match what the page was served.
     */
    static String local(String text) {
        return LocalPort.local(text, port);
    }

    @Before
    public void setUp() throws Exception {
        // The stand-in server on a free port, with a copy of the page's files naming that port
        File www = tmp.newFolder("www");
        // The property is set only around start, and StubServer takes its root folder from it
        // then; clearing it keeps it out of other tests.
        System.setProperty("stub.www", www.getPath());
        // Port 0 lets the system pick a free port, read back on the next lines.
        server = StubServer.start(0);
        System.clearProperty("stub.www");
        port = server.getPort();
        File dir = new File(www, "Audio532035");
        dir.mkdir();
        // Only .xml files are rewritten for the port; other files, such as the .wav tracks, are
        // copied byte for byte so their lengths stay as shipped.
        for (File file : new File("stubs/server/www/Audio532035").listFiles()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            Files.write(new File(dir, file.getName()).toPath(),
                    file.getName().endsWith(".xml") ? local(new String(bytes, UTF_8)).getBytes(UTF_8) : bytes);
        }
        // Kept so refreshFetchesTheFeedAgain can edit the served feed.
        feed = new File(dir, "feed.xml");

        // Mounted storage lets the page and the ringtone service use the external public folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so a lookup's result is in before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports 5000 ms, which the page shows as 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        services = new AppServices();
        // Must come before the page is built, since AppServices makes each service's one instance
        // the first time it is needed.
        services.use(Audio532035_PlaylistManager.class, Manager.class);
        controller = Robolectric.buildActivity(Audio532035.class).setup();
        page = controller.get();
        // Lets the page's binds, started intents and loads finish before any test acts.
        services.settle();
    }

    @After
    public void tearDown() {
        // The page goes before the services it binds to, and the server goes last.
        controller.pause().stop().destroy();
        services.destroy();
        server.stop();
        // The cache map is static and outlives the test; registering null drops this test's map
        // before the next setUp.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private AudioService player() {
        return services.get(AudioService.class);
    }

    /** The list, scrolled as the user does to show that row. */
    private RecyclerView scrollTo(int position) {
        RecyclerView list = page.findViewById(R.id.recycler);
        // Idling the main looper lays out the row; findViewHolderForAdapterPosition gives null for
        // a row that is not laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private View row(int position) {
        return scrollTo(position).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter, so rows off the screen count too.
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            titles.add(rows.getItem(i).title);
        }
        return titles;
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        services.settle();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Picks an item of the options menu (its submenus too). */
    private void menu(int id) {
        // The page's handler is called directly with the toolbar's item, so the item need not be
        // on screen.
        page.onOptionsItemSelected(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id));
        services.settle();
    }

    /** Long-presses the row and picks the context menu item with that title; false when none has it. */
    private boolean pick(int position, String title) throws Exception {
        // The platform's internal context menu class is built by reflection with the page as its
        // context, so the row can fill it as a long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(page);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // The page's own answer is returned, so an item the page does not handle also
                // reads false.
                return page.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /** Picks the item, then lets the app act on it. */
    private boolean choose(int position, String title) throws Exception {
        // pick alone leaves started intents and queued work undone; whileDownloaderBusy relies on
        // that.
        boolean picked = pick(position, title);
        services.settle();
        return picked;
    }

    /** The shown text of the track info dialog's view, or null when that section is hidden. */
    private static String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was dismissed.
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // Hidden sections read as null, so a test can check text and visibility in one list.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsItsTracksWithTheFeedsEpisodesFromTheHomePage() {
        assertTrue(Arrays.asList(page.getResources().getStringArray(R.array.home_page_classes))
                .contains(Audio532035.class.getName()));
        // The page's own tracks come first, then the feed's one episode.
        assertEquals(Arrays.asList("Bell", "Chime", "Live tone", "Episode 1"), titles());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aTapPlaysTheTrack() {
        row(1).performClick();
        services.settle();
        assertTrue(player().isPlaying());
        assertEquals("Chime", player().getCurrentItem().title);
        assertEquals("Chime", text(R.id.track_title));
        // The 5000 ms from setUp shown as m:ss.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theControlsPlayPauseSkipSeekStopShuffleAndRepeat() {
        // With no row chosen, play starts the first one.
        click(R.id.play);
        assertEquals("Bell", player().getCurrentItem().title);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("Chime", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Bell", player().getCurrentItem().title);
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        // fromUser is true, as a drag would give; 3000 ms shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        services.settle();
        assertEquals(3000, player().getPosition());
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.stop);
        assertTrue(player().isStopped());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // The second tap moves repeat from ONE_TRACK on to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void theMenuStopsShufflesAndRepeats() {
        row(0).performClick();
        services.settle();
        menu(R.id.stop);
        assertTrue(player().isStopped());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        // the submenus tick the modes in force
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // Called by hand, since the test never opens the menu.
        page.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        row(3).performClick();
        // Scrolling back to the top puts row 3 out of full view, so the jump that follows can be
        // seen.
        LinearLayoutManager rows = (LinearLayoutManager) scrollTo(0).getLayoutManager();
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 3);
        menu(R.id.goto_current_track);
        // Row 3 is the last row, so after the jump it is the last one fully shown.
        assertEquals(3, rows.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheOneChosen() throws Exception {
        row(1).performClick();
        services.settle();
        menu(R.id.share);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Chime http://localhost:" + port + "/Audio532035/chime.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // The bundled track's share text holds its title only, while the remote track's text adds
        // its address.
        assertTrue(choose(0, "Share"));
        assertEquals("Listening to Bell", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        String text = new String(Files.readAllBytes(feed.toPath()), UTF_8);
        // Each <item> gets a new item placed before it; the feed has one, so Episode 2 is expected
        // ahead of Episode 1.
        Files.write(feed.toPath(), text.replace("<item>", "<item><title>Episode 2</title>"
                + "<enclosure url=\"http://localhost/2.wav\"/></item><item>").getBytes(UTF_8));
        menu(R.id.refresh);
        assertEquals(Arrays.asList("Bell", "Chime", "Live tone", "Episode 2", "Episode 1"), titles());
    }

    @Test
    public void trackInfoShowsTheTagsOfBundledAndRemoteTracks() throws Exception {
        // The bundled sound's tags, whichever descriptor opens it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor bell = page.getAssets().openFd("Audio532035/bell.wav");
        // The asset's tags are keyed by the transformed descriptor, so they match however the page
        // opens the bundled file.
        DataSource asset = DataSource.toDataSource(bell.getFileDescriptor(), bell.getStartOffset(), bell.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The remote track's tags are keyed by its served address.
        ShadowMediaMetadataRetriever.addMetadata(local("http://localhost:8765/Audio532035/chime.wav"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        assertTrue(choose(0, "Track info"));
        // Bell has artist and year but no album; the stream section is hidden for a bundled track;
        // its description shows.
        assertEquals(Arrays.asList("Bell", "Generator", null, "2024", null, "A 660 Hz tone, bundled with the app"),
                Arrays.asList(info(R.id.title_text), info(R.id.artist_text), info(R.id.album_text),
                        info(R.id.year_text), info(R.id.shoutcast_text), info(R.id.description_text)));
        ShadowDialog.getLatestDialog().dismiss();

        assertTrue(choose(1, "Track info"));
        assertEquals(Arrays.asList("Chime", null, "Tones"),
                Arrays.asList(info(R.id.title_text), info(R.id.artist_text), info(R.id.album_text)));
    }

    @Test
    public void trackInfoShowsTheStreamsStatisticsOrAFailureToast() throws Exception {
        // Row 2 is the live stream: its info adds the stream title and the statistics read from
        // the server's status page.
        assertTrue(choose(2, "Track info"));
        String nl = System.getProperty("line.separator");
        assertEquals("Live tone" + nl + nl + "Tone 440 Hz", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Stream is online" + nl + "0 listeners (0 unique)"));
        ShadowDialog.getLatestDialog().dismiss();

        // With the server down the lookup fails, so a toast shows instead of a dialog; a new
        // server is then started so tearDown has one to stop.
        server.stop();
        assertTrue(choose(2, "Track info"));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server = StubServer.start(0);
    }

    @Test
    public void aTrackBecomesTheRingtoneTheNotificationAndTheAlarmSound() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStoreStub.AUTHORITIES);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) page.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED makes writing system settings count as not granted.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), page.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(choose(0, "Set as ringtone"));
        // The user lets the app change the system settings, then gives it the storage
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.settle();
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, as it would be after the user's choice on the
        // settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), page.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        services.settle();

        // With both grants in place, these two run straight through.
        assertTrue(choose(0, "Set as notification sound"));
        assertTrue(choose(0, "Set as alarm sound"));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Each of the three defaults points to a row whose type comes from the .wav extension.
            assertEquals("audio/x-wav", page.getContentResolver().getType(RingtoneManager.getActualDefaultRingtoneUri(page, type)));
        }
        // The alarm copy has the bundled file's full length.
        assertEquals(2044, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "bell.wav").length());
    }

    @Test
    public void theRemoteTrackIsDownloadedPlayedFromItsFileCancelledAndDeleted() throws Exception {
        String chime = local("http://localhost:8765/Audio532035/chime.wav");
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // a download cancelled while it waits
        assertTrue(services.whileDownloaderBusy(() -> pick(1, "Download") && pick(1, "Cancel download")));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(chime).state);
        assertFalse(cache.isCached(chime));

        // choose settles, which runs the download to its end.
        assertTrue(choose(1, "Download"));
        assertTrue(cache.isCached(chime));
        String file = cache.getPath(chime);
        assertEquals(2044, new File(file).length());

        assertTrue(choose(1, "Play"));
        assertTrue(player().isPlaying());
        // Played from the cached file, not streamed.
        assertFalse(player().isStreaming());

        // another track plays, and the download can go
        row(0).performClick();
        services.settle();
        assertTrue(choose(1, "Delete download"));
        assertFalse(cache.isCached(chime));
        // Both the cache entry and the file on disk are gone.
        assertFalse(new File(file).exists());
    }

    @Test
    public void theTrackInfoDialogSurvivesARotation() throws Exception {
        assertTrue(choose(0, "Track info"));
        // recreate destroys and rebuilds the page from its saved state; the open dialog and the
        // list must come back.
        controller.recreate();
        page = controller.get();
        services.settle();
        assertEquals("Bell", info(R.id.title_text));
        assertEquals("A 660 Hz tone, bundled with the app", info(R.id.description_text));
        assertEquals(Arrays.asList("Bell", "Chime", "Live tone", "Episode 1"), titles());
        ShadowDialog.getLatestDialog().dismiss();

        // Turned while the bundled track's info is looked up (held back here): the new page
        // looks it up once its list is loaded again
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        assertTrue(pick(0, "Track info"));
        // Set back before recreate, so the new page's lookup runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        page = controller.get();
        services.settle();
        assertEquals("Bell", info(R.id.title_text));
    }

    @Test
    public void aPageStoppedBeforeItsServicesAnswerLetsThemGo() {
        int bound = shadowOf(page.getApplication()).getBoundServiceConnections().size();
        // This second page is stopped and destroyed before any settle, so its binds never get an
        // answer; the number of bound connections must end where it started.
        Robolectric.buildActivity(Audio532035.class).create().start().stop().destroy();
        assertEquals(bound, shadowOf(page.getApplication()).getBoundServiceConnections().size());
    }
}
