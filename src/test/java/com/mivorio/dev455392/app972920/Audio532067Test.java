/*
 * Robolectric tests that drive the Audio532067 page through its track list, player buttons,
 * toolbar menu, context menu and dialogs, and check the player, toasts, sent intents and cache
 * state. setUp copies the stub server's files into a temporary web root, starts the server on a
 * free port and binds the audio and cache services before any page exists. Each test then calls
 * open and acts through the helpers. Every helper that acts on the page ends with settle, which
 * hands started intents to one shared instance per service class and runs the loopers. The static
 * port is shared with Manager, and tearDown resets the static state.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.stubs.MediaStoreStub;
import com.mivorio.stubs.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page Audio532067 as a user drives it: its list, the player controls and menu, track info,
 * set as sound and the cache actions, with the real services and the stub server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio532067Test {
    /**
     * Service classes that settle matches a started intent's class name against; an intent naming
     * none of them goes to Manager.
     */
    private static final List<Class<? extends Service>> SERVICES = Arrays.asList(AudioService.class,
            AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class,
            AudioCacheUpdater.class, SetRingtoneService.class);
    /**
     * Static because Robolectric constructs Manager itself when settle routes an intent to it, so
     * the port can reach it only through this field; setUp sets it after the server starts.
     */
    private static int port;

    /** The page's playlist manager, with the test server's port in the tracks' URLs. */
    public static class Manager extends Audio532067_PlaylistManager {
        /**
         * Wrapping the base resources is the only route by which the port reaches the track URLs
         * the manager reads.
         */
        @Override
        public Resources getResources() {
            return LocalPort.resources(super.getResources(), port);
        }
    }

    /**
     * Its root becomes the server's web root, and JUnit deletes it after each test, so a feed
     * edited in one test never reaches another.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use by service(); tearDown destroys each.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Bind intents, compared by FilterComparison (action, data, type, component, categories, but
     * not extras), so settle can tell a bind apart from a real start.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    private StubServer server;
    private File feed;
    private ActivityController<Audio532067> controller;
    private Audio532067 page;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Counts up from 1, giving each onStartCommand call its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted so the page can use the public sound folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread as soon as it is executed, so a task finishes
        // inside the action that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 5000 ms duration and no preparation delay, which is enough
        // room for the 2000 ms seek in the controls test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The same asset opened again is the same data source
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The stub server's files, copied so that a test can change the feed
        File folder = www.newFolder("Audio532067");
        // Each file from the checked-in stub folder is copied, so the refresh test can rewrite
        // feed.xml without touching the originals.
        for (File file : new File("stubs/server/www/Audio532067").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        feed = new File(folder, "feed.xml");
        // The property is set only across StubServer.start and cleared right after, so it applies
        // to this start alone.
        System.setProperty("stub.www", www.getRoot().getPath());
        // Port 0 lets the system choose a free port, and getPort then reports the one chosen.
        server = StubServer.start(0);
        System.clearProperty("stub.www");
        port = server.getPort();
        // Both binders are registered before the page opens, so the page's bindService calls with
        // equal intents connect to these instances.
        audio = bindable(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        cache = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // The page goes down before its services, and the services before the server, so nothing
        // the page calls is already destroyed.
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop();
        // Statics outlive the test instance, so the cache map registration and the data-source
        // transform are reset for the next test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        DataSource.reset();
    }

    // ---- the app's plumbing: one instance per service, started intents and binds reach it ----

    private Service service(Class<? extends Service> type) {
        // computeIfAbsent creates and runs onCreate only the first time; later calls return the
        // same instance, so every start and bind of a class reaches one service.
        return services.computeIfAbsent(type, t -> {
            ServiceController<? extends Service> created = Robolectric.buildService(type).create();
            // The IntentService's own looper is paused so its onHandleIntent work waits until
            // settle idles it.
            if (created.get() instanceof IntentService) {
                // Its queue runs when settle() says so
                shadowOf((Looper) ReflectionHelpers.getField(created.get(), "mServiceLooper")).pause();
            }
            // The controller is stored, and .get() returns the service inside it.
            return created;
        }).get();
    }

    /**
     * The cast assumes each bound service returns a ServiceBinder from onBind; any other binder
     * fails here.
     */
    @SuppressWarnings("unchecked")
    private <T extends Service> T bindable(Class<T> type, Intent bind) {
        ServiceBinder<T> binder = (ServiceBinder<T>) service(type).onBind(bind);
        // Robolectric answers a bindService with an equal intent by connecting to this binder
        // under the service's component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), binder);
        binds.add(new Intent.FilterComparison(bind));
        // The returned instance is the one the page binds to, so the tests read its state
        // directly.
        return binder.serviceReference.get();
    }

    /** Runs the main looper, hands each started intent to its service and runs their queues. */
    private void settle() {
        // Twenty rounds, because handling one intent can post main-looper work or start another
        // service that only the next round sees; work still pending after round 20 stays queued.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric also reports a bind as a started service, and such an intent is
                // skipped rather than delivered as a start.
                if (binds.contains(new Intent.FilterComparison(next))) {
                    continue; // Robolectric lists a bind among the started services
                }
                String name = next.getComponent().getClassName();
                // Manager is the fallback when no listed class matches, e.g. an intent naming the
                // page's playlist manager.
                Class<? extends Service> target = Manager.class;
                for (Class<? extends Service> type : SERVICES) {
                    if (type.getName().equals(name)) {
                        target = type;
                    }
                }
                // ++startId gives the first delivered intent id 1, the next 2, and so on across
                // all services.
                service(target).onStartCommand(next, 0, ++startId);
            }
            // A snapshot is iterated, and each IntentService queue is run after the main looper,
            // so work it posts back waits for the next round.
            for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
                if (service.get() instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
                }
            }
        }
    }

    private void open(Intent intent) {
        // setup runs create, start, postCreate, resume and visible. A null intent lets Robolectric
        // build a default launch intent, and settle then completes the binds and the list load.
        controller = Robolectric.buildActivity(Audio532067.class, intent).setup();
        page = controller.get();
        settle();
    }

    // ---- what the user sees and does ----

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // performClick runs the listener synchronously; the settle after it lets the services'
        // replies reach the page.
        page.findViewById(id).performClick();
        settle();
    }

    private View row(int position) {
        // The decor is measured and laid out at its current size so the RecyclerView creates row
        // views for what fits on screen.
        View decor = page.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        RecyclerView list = page.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out, which is how the
        // small-screen test sees that Episode 2 is off screen.
        return ((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(position);
    }

    private List<String> titles() {
        // Titles are read from the adapter, so rows scrolled off screen are included.
        List<String> titles = new ArrayList<>();
        RecyclerView list = page.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Flags 0 run the item's action as a tap would, then settle delivers its effects.
        settle();
    }

    /** Long-presses the row: its context menu's item of that title, or null. */
    private MenuItem contextItem(int position, int title) {
        // The row's context menu is built as a long press would build it; the row must be laid
        // out, so row(position) must not be null.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their displayed title, compared with the string resource.
            if (menu.getItem(i).getTitle().toString().equals(page.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private boolean pick(int position, int title) {
        // false means the row's menu has no such item or the page did not handle it; settle runs
        // in either case.
        MenuItem item = contextItem(position, title);
        boolean handled = item != null && page.onContextItemSelected(item);
        settle();
        return handled;
    }

    /**
     * Closes the info dialog with its button. Robolectric prepares a managed dialog only when it
     * creates it, so the closed one is dropped for the next to be prepared as on a device.
     */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog id 2 is the one the info tests show and the rotation test shows again after
        // recreate.
        page.removeDialog(2);
    }

    /** The text of the shown dialog's view, or null when that section is hidden. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, so a dismissed dialog fails here rather than
        // being read.
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // Hidden means any visibility other than VISIBLE, so a GONE or INVISIBLE section gives
        // null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // ---- the jobs ----

    @Test
    public void theHomePageOpensTheListAndATapPlaysTheTrack() {
        // The row is located by the class name's index in the home page's string array, so
        // reordering that array does not break the test.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView pages = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_page_classes))
                .indexOf(Audio532067.class.getName());
        assertEquals("Tones and Streams", pages.getItemAtPosition(row));
        pages.performItemClick(pages.getChildAt(row), row, row);
        // The intent the home page started is what the page is opened with.
        open(shadowOf(home).getNextStartedActivity());
        assertEquals("Tones and Streams", page.getTitle().toString());
        assertEquals(Arrays.asList("Chime", "Bell", "Live Tone", "Episode 1", "Episode 2"), titles());
        assertEquals("No track", text(R.id.track_title));

        // Tapping the second row (index 1) plays Bell, and the play button is swapped for pause.
        row(1).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals("Bell", audio.getCurrentItem().title);
        assertEquals("Bell", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theControlsPlayPauseStopSkipSeekShuffleAndRepeat() {
        // A plain launch; the page loads the five listed tracks.
        open(null);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Chime", audio.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Bell", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", audio.getCurrentItem().title);

        SeekBar seekBar = page.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 2000 ms would; 2000 ms
        // shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Integer division allows the position to have moved slightly past 2000 ms while playing.
        assertEquals(2, audio.getPosition() / 1000);
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));

        // Each indicator tap changes the mode and announces it with a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // A second repeat tap moves from ONE_TRACK to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void theMenuGoesToTheCurrentTrackStopsAndSetsTheModes() {
        open(null);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        // prev from the first track, Chime, wraps to the last one, Episode 2.
        click(R.id.prev);
        assertEquals("Episode 2", audio.getCurrentItem().title);
        assertNull(row(4));
        menu(R.id.goto_current_track);
        assertNotNull(row(4));
        // Only the earlier toast was shown; going to a playing track scrolls without one.
        assertEquals(1, ShadowToast.shownToastCount());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The menu is rebuilt so the checked items reflect the service's modes.
        page.invalidateOptionsMenu();
        settle();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void shareSendsThePlayingTrackOrTheChosenOne() {
        open(null);
        row(1).performClick();
        settle();
        menu(R.id.share);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text carries the remote track's URL with the server's real port.
        assertEquals("Listening to Bell http://localhost:" + port + "/Audio532067/bell.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Row 0 is a bundled track, and its shared text has no URL.
        assertTrue(pick(0, R.string.audio_context_menu_share));
        assertEquals("Listening to Chime", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws IOException {
        open(null);
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // A third episode is added to the served feed after the page has loaded it.
        Files.write(feed.toPath(), xml.replace("</channel>", "<item><title>Episode 3</title>"
                + "<enclosure url=\"http://localhost:8765/Audio532067/episode3.wav\"/></item></channel>")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        // The refresh item's action view stays expanded while the fetch is pending and collapses
        // once settle delivers the new list.
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        settle();
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Chime", "Bell", "Live Tone", "Episode 1", "Episode 2", "Episode 3"), titles());
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatsAndAFailedStreamIsNotAskedAgain() throws IOException {
        open(null);
        AssetFileDescriptor chime = page.getAssets().openFd("Audio532067/chime.wav");
        // Metadata is keyed by the asset's data source; with setUp's transform that key becomes
        // "asset@" plus the offset, so the page's own opening of the asset finds it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(),
                chime.getStartOffset(), chime.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        assertTrue(pick(0, R.string.audio_context_menu_track_info));
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("A bundled tone", dialogText(R.id.description_text));
        // No album tag was added, so that section is hidden.
        assertNull(dialogText(R.id.album_text));
        closeInfo();

        String bell = "http://localhost:" + port + "/Audio532067/bell.wav";
        // A remote track's metadata is keyed by its URL.
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        assertTrue(pick(1, R.string.audio_context_menu_track_info));
        assertEquals("Bells", dialogText(R.id.album_text));
        assertNull(dialogText(R.id.artist_text));
        closeInfo();

        // Row 2 is the live stream, whose info adds the server's statistics to the title.
        assertTrue(pick(2, R.string.audio_context_menu_track_info));
        assertEquals("Live Tone\n\nTone 440 Hz", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n0 listeners (0 unique)"));
        closeInfo();

        // The stream's server is gone: a toast; asked again, the info shows without statistics
        server.stop();
        assertTrue(pick(2, R.string.audio_context_menu_track_info));
        assertNull(shadowOf(page).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(pick(2, R.string.audio_context_menu_track_info));
        assertEquals("Live Tone", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aBundledTrackBecomesTheRingtoneNotificationAndAlarmSoundOnceAllowed() {
        // The stub provider takes the media entries, so the content type can be read back.
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStoreStub.AUTHORITIES);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is refused first, so the page has to ask the user.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(null);
        assertTrue(pick(0, R.string.audio_context_menu_ringtone));
        // The page asks for the system settings permission; the user grants it there
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives, as if the user turned it on in settings.
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded and then reported to the page, as the system would after the
        // dialog.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);

        // The permissions are already granted, so the later sounds are set without asking again.
        assertTrue(pick(0, R.string.audio_context_menu_notification_sound));
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        assertTrue(pick(0, R.string.audio_context_menu_alarm_sound));
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);

        // A live stream cannot be copied into a file, so the page refuses with a toast.
        assertTrue(pick(2, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    private void assertSound(int type, String folder) {
        // The default URI of that type must resolve to a wav entry, and 2044 bytes must be written
        // into the public folder as chime.wav.
        assertEquals("audio/x-wav", app.getContentResolver().getType(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
        assertEquals(2044, new File(Environment.getExternalStoragePublicDirectory(folder), "chime.wav").length());
    }

    @Test
    public void theRemoteTrackDownloadsPlaysFromItsDownloadAndIsDeletedOrCancelled() {
        open(null);
        String bell = "http://localhost:" + port + "/Audio532067/bell.wav";
        // Cancelled while queued
        assertTrue(page.onContextItemSelected(contextItem(1, R.string.cache_download)));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(bell).state);
        assertTrue(pick(1, R.string.cache_cancel_download));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(bell).state);
        assertFalse(cache.isCached(bell));

        assertTrue(pick(1, R.string.cache_download_and_play));
        // After settle the download has finished: 2044 bytes on disk, and playback uses that file
        // rather than the stream.
        File download = new File(cache.getFilePath(bell));
        assertEquals(2044, download.length());
        assertTrue(audio.isPlaying());
        assertEquals("Bell", audio.getCurrentItem().title);
        assertFalse(audio.isStreaming());
        // The list changes: the cache's records are checked against the files, which are kept
        menu(R.id.stop);
        menu(R.id.refresh);
        assertTrue(cache.isCached(bell));

        assertTrue(pick(1, R.string.cache_delete));
        // Deleting through the menu removes both the file and the mark.
        assertFalse(download.exists());
        assertFalse(cache.isCached(bell));

        // A download whose file is gone loses its mark when the list is checked
        assertTrue(pick(1, R.string.cache_download));
        assertTrue(cache.isCached(bell));
        // The file is removed behind the cache's back; the next refresh drops the mark, and
        // download-and-play is offered again.
        assertTrue(download.delete());
        menu(R.id.refresh);
        assertFalse(cache.isCached(bell));
        assertNotNull(contextItem(1, R.string.cache_download_and_play));
    }

    @Test
    public void aRotationKeepsTheListAndTheTrackInfoDialog() throws IOException {
        open(null);
        AssetFileDescriptor chime = page.getAssets().openFd("Audio532067/chime.wav");
        // A year tag is added so the dialog shows it both before and after the recreate.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(),
                chime.getStartOffset(), chime.getLength()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertTrue(pick(0, R.string.audio_context_menu_track_info));

        // recreate rebuilds the activity as a rotation does, so the new instance is read from the
        // controller.
        controller.recreate();
        page = controller.get();
        settle();
        // Android shows the dialog again as showDialog does; Robolectric leaves that out
        page.showDialog(2);
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals(5, titles().size());
    }
}
