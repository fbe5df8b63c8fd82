/*
 * Drives AudioService directly under Robolectric, through the intents and calls that pages and ads
 * use. bind() creates the service, gets it back through its binder and hands it a playlist. send()
 * clears the recorded broadcasts, calls onStartCommand with a new start id, then idles the main
 * looper so the work and broadcasts that follow have run. Every media source reports TRACK_MS of
 * length, so idling the looper's clock for that long plays a track to its end. received() turns
 * broadcasts into names with their state or now-playing text and leaves out position updates, so
 * the expected lists stay independent of timing.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The playback service, driven by the intents the pages and the ads send: it plays, pauses,
 * skips, repeats and shuffles a playlist, and broadcasts each change.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The length every media source reports; playFor(TRACK_MS) runs one track to its end.
     */
    static final int TRACK_MS = 5000;
    private static final String PREFIX = "com.mivorio.dev455392.app972920.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised for every sent intent, so each onStartCommand gets a new start id.
     */
    private int startId;

    /** Records the service's broadcasts, as the pages' receivers get them. */
    static void listen(Context context, final List<Intent> broadcasts) {
        // The five playback broadcasts the pages listen for.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter must hold every category an intent carries, and the service's broadcasts are
        // matched with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Each source gets TRACK_MS as its duration and 0 as its preparation delay, so a track is
        // ready once the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }

    /** Binds the way the pages do and hands the service the playlist. */
    static <T extends AudioService> T bind(Class<T> type, Playlist playlist) {
        T created = Robolectric.buildService(type).create().get();
        // The bind intent carries ACTION_START and player type 0.
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(new Intent(AudioService.ACTION_START, null,
                RuntimeEnvironment.getApplication(), type).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        @SuppressWarnings("unchecked") T bound = (T) binder.serviceReference.get();
        // Each test begins with this playlist already set, so a PLAY with only a track index has
        // something to play.
        bound.setPlaylist(playlist);
        return bound;
    }

    @Before
    public void setUp() {
        listen(context, broadcasts);
        playlist = PlaylistTest.playlist(3);
        service = bind(AudioService.class, playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index means the intent carries no TRACK_INDEX extra.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void send(Intent intent) {
        broadcasts.clear();
        // Calls onStartCommand directly; the result exists only after idle() runs the main looper.
        service.onStartCommand(intent, 0, ++startId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void playFor(int millis) {
        // Moves the paused looper's clock forward and runs what falls due, which is how position
        // updates and track completion happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The names of the broadcasts since the last intent, with their main extra. */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The short name is the part of the action after the last '.'.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (intent.hasExtra(PREFIX + "extra.STATE")) name += " " + intent.getStringExtra(PREFIX + "extra.STATE");
            if (intent.hasExtra(PREFIX + "extra.NOW_PLAYING_TEXT")) name += " " + intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
            // Position updates depend on timing, so they are left out of the compared lists.
            if (!name.startsWith("POSITION")) names.add(name);
        }
        return names;
    }

    private String notificationText() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playsPausesAndSkipsThePlaylist() {
        send(AudioService.ACTION_PLAY, 1);
        // Starting a track broadcasts its text, then the track change, then Preparing and Playing,
        // in that order.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Track 1", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), received());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.hasTrack() && service.isStreaming());
        assertEquals(TRACK_MS, service.getDuration());
        assertTrue(shadowOf(service.mediaPlayer).isReallyPlaying());
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
        // The foreground notification names the track and opens the playlist's page
        assertEquals("Track 1 (playing)", notificationText());
        // The notification's content intent opens the playlist owner's page and marks the start as
        // from the notification.
        Intent page = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(playlist.ownerClassName, page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("fromNotification", false));

        playFor(2000);
        // After 2000 ms of play, the latest broadcast is a position update of 2000.
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(2000, position.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));

        send(service.getPauseAction(), -1);
        assertEquals(List.of("STATE_CHANGED Paused"), received());
        assertEquals("Track 1 (paused)", notificationText());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        // Play on the paused track resumes it where it was
        send(service.getPlayAction(), 1);
        assertEquals(List.of("STATE_CHANGED Playing"), received());
        assertEquals(2000, service.getPosition());

        // Skip moves from index 1 to index 2 and goes through the full start sequence.
        send(service.getSkipAction(), -1);
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Track 2", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), received());
        assertEquals(2, playlist.getCurrentIndex());
        // Rewind goes back to index 1.
        send(service.getRewindAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());

        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), received());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once stopped, the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completedTracksFollowRepeatAndShuffle() {
        send(AudioService.ACTION_PLAY, 2);
        // With the default repeat mode, the end of track 2 stops playback.
        playFor(TRACK_MS);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 2);
        // With ALL_TRACKS, the end of track 2 wraps to index 0 and keeps playing.
        playFor(TRACK_MS);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        // With ONE_TRACK, the end of track 0 starts it again: TRACK_CHANGED is still sent and the
        // index stays at 0.
        playFor(TRACK_MS);
        assertTrue(received().contains("TRACK_CHANGED"));
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffled: each track once, in the playlist's order, then the end
        Playlist shuffled = PlaylistTest.playlist(6);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.setCurrentIndex(3);
        // The expected order comes from stepping the same shuffled playlist with next(COMPLETED)
        // until it returns false.
        shuffled.shuffle();
        List<Integer> order = new ArrayList<>();
        while (shuffled.next(Playlist.AdvanceReason.COMPLETED)) {
            order.add(shuffled.getCurrentIndex());
        }
        service.setPlaylist(shuffled);
        // PLAY at index 3 starts again from track 3; each five-second step then ends one track,
        // which must follow the recorded order.
        send(AudioService.ACTION_PLAY, 3);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            playFor(TRACK_MS);
            played.add(shuffled.indexOf(service.getCurrentItem()));
        }
        assertEquals(order, played);
        // After the last track in the order, playback stops.
        playFor(TRACK_MS);
        assertTrue(service.isStopped());
    }

    @Test
    public void interstitialPausesAndResumesTheSameTrack() {
        send(AudioService.ACTION_PLAY, 0);
        // PAUSE_IF_PLAYING pauses and names the paused track in its broadcast.
        send(AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertEquals(List.of("STATE_CHANGED Paused"), received());
        AudioItem paused = broadcasts.get(0).getParcelableExtra(PREFIX + "extra.AUDIO_ITEM");
        assertTrue(paused.matches(playlist.getItem(0)));
        // The track is no longer playing, so a second PAUSE_IF_PLAYING sends nothing.
        send(AudioService.ACTION_PAUSE_IF_PLAYING, -1);
        assertEquals(List.of(), received());

        // PLAY_IF_PAUSED with another track leaves playback paused.
        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, context, AudioService.class)
                .putExtra(PREFIX + "extra.AUDIO_ITEM", playlist.getItem(1)));
        assertTrue(service.isPaused());
        // Only the track that was paused resumes.
        send(new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, context, AudioService.class)
                .putExtra(PREFIX + "extra.AUDIO_ITEM", paused));
        assertEquals(List.of("STATE_CHANGED Playing"), received());

        // A call takes the audio focus for a while, and gives it back
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and a gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // A pause asked for stays when the focus comes back
        send(service.getPauseAction(), -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void picksUpThePlaylistItsManagerLoads() throws Exception {
        // With no playlist, the PLAY below must wait for the one its manager loads.
        service.setPlaylist(null);
        Intent load = Audio532099_PlaylistManager.createLoadIntent(context, "Audio532099_playlist.json");
        send(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Page/list")
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio532099_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", "Track 2")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE)));
        // Only the text and Preparing so far: no track change until the playlist arrives.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Track 2", "STATE_CHANGED Preparing"), received());
        // The service sent the load PendingIntent, so its intent is the next one started.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // The manager's worker thread hands over the loaded playlist
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        manager.start();
        manager.join();
        idle();
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(2), service.getCurrentItem());

        // The manager rebuilt the playlist: the service asks for it again and goes on with it
        AudioService.onPlaylistExpanded(PlaylistTest.playlist(0));
        idle();
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // In the rebuilt list, "Track 2" is at index 1. The service picks that index and carries
        // the owner class name over.
        Playlist rebuilt = new Playlist.PlaylistBuilder("Page/list", "List").addTracks(
                new String[] {"http://localhost/new.mp3", "http://localhost/2.mp3"}, new String[] {"New", "Track 2"},
                new String[0], new String[] {"remote", "remote"}).build();
        AudioService.onPlaylistLoaded(rebuilt);
        idle();
        assertSame(rebuilt, service.getPlaylist());
        assertEquals(1, rebuilt.getCurrentIndex());
        assertEquals(playlist.ownerClassName, rebuilt.ownerClassName);
        // Another page's playlist leaves it alone
        AudioService.onPlaylistLoaded(PlaylistTest.playlist(1));
        idle();
        assertSame(rebuilt, service.getPlaylist());
    }

    @Test
    public void tellsWhenATrackCannotPlay() {
        // Two local file tracks: silence.wav plays and missing.wav is absent.
        service.setPlaylist(new Playlist.PlaylistBuilder("core/list", "Core").addTracks(
                new String[] {"silence.wav", "missing.wav"}, new String[] {"Silence", "Missing"},
                new String[0], new String[] {"file", "file"}).build());
        // Assets are read from the playlist's folder
        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        send(AudioService.ACTION_PLAY, 1);
        // A track that cannot play sends Stopped and then an ERROR naming the track's title.
        assertEquals("STATE_CHANGED Stopped", received().get(received().size() - 2));
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Unable to play Missing", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        // A playlist its manager cannot load ends the wait with an error
        send(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Other/list")
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio532099_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(),
                        new Intent(context, Audio532099_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        broadcasts.clear();
        // The manager's not-loaded broadcast, sent with the category the service's filter expects,
        // ends the wait with Stopped and an ERROR.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(Audio532099_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR"), received());
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsDownload() throws Exception {
        java.io.File download = java.io.File.createTempFile("track", ".mp3");
        // A map where track 0 is marked downloaded at the temp file's path, registered under the
        // cache file name.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(playlist.getUri(0), download.getPath());
        cache.setDownloaded(playlist.getUri(0), true);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        try {
            send(AudioService.ACTION_PLAY, 0);
            // A downloaded track plays without streaming, from the downloaded file.
            assertTrue(service.isPlaying() && !service.isStreaming());
            assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(download.getPath()),
                    shadowOf(service.mediaPlayer).getDataSource());
        } finally {
            // Clearing the map and deleting the file in finally keeps this state from other tests
            // even when an assertion fails.
            AudioCacheService.registerMap("audio_cache.dat", null);
            download.delete();
        }
    }
}
