/*
 * Turns start intents into playback: onStartCommand dispatches on the action, and playTrack resets
 * or lazily creates the StatefulMediaPlayer, points it at a bundled asset, a pinned download
 * listed in the shared "audio_cache.dat" map, or the URL itself, and prepares it asynchronously.
 * onPrepared leads to resume and startPlayback, which starts the player only while audio focus is
 * held, and onCompletion advances the playlist or stops. A playlist the service lacks is fetched
 * by sending the page's PendingIntent; the manager's result arrives through the static callbacks,
 * which post to the main-thread handler before touching state. Every state change goes through
 * setPlaybackState, which mirrors it into the playlist and broadcasts it.
 */
package com.mivorio.dev455392.app972920;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Plays a playlist's tracks with MediaPlayer as a foreground service, following the playlist's
 * repeat and shuffle modes and holding audio focus, and tells the pages what it does by local
 * broadcast. Pages bind with ACTION_START (the binder holds the service) and start it with the
 * actions its get*Action() methods return; an interstitial ad pauses and resumes it with
 * ACTION_PAUSE_IF_PLAYING and ACTION_PLAY_IF_PAUSED.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each constant's name() travels as EXTRA_STATE in STATE_CHANGED broadcasts, so receivers see
     * exactly these spellings.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * What the service believes about focus; requestAudioFocus and abandonAudioFocus call the
     * system only when this differs from the wanted state.
     */
    public enum AudioFocus { NoFocus, Focused }

    private static final String PREFIX = "com.mivorio.dev455392.app972920.";
    /**
     * PLAY, PAUSE, STOP, SKIP and REWIND are matched through the get*Action() methods, so an
     * override there changes which string is honoured; the two ad actions are compared directly.
     */
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    public static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's IntentFilter must list
     * that category to match.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The status extra of the playlist managers' broadcasts. */
    private static final String EXTRA_MANAGER_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
    /**
     * Created with low importance on Android O and later in onCreate; setNotificationText builds
     * every playback notification on it.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * positionUpdater reschedules itself at this interval, so position broadcasts arrive about
     * once a second while playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, which the playlist managers' static calls reach. */
    private static volatile AudioService runningService;

    /**
     * Written only by setPlaybackState, which keeps the playlist's copy and the broadcasts in step
     * with it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null until the first playTrack, then reset between tracks and released only in onDestroy.
     */
    StatefulMediaPlayer mediaPlayer;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /**
     * The track to play once the playlist a PLAY intent named has been loaded; pages reset it
     * when they hand over a playlist themselves.
     */
    public int trackIndex;

    private Playlist playlist;
    /**
     * Set by playTrack before the data source is chosen, so play and playIfPaused compare against
     * the track last loaded even if it failed.
     */
    private AudioItem currentItem;
    /** False while the current remote track plays from its download in the shared cache. */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Taken from bind and play intents, keeping the previous value when the extra is absent, and
     * echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** The playlist was rebuilt by its manager and is to be taken again when it is loaded. */
    private boolean reloadPending;
    /**
     * True when a focus loss paused playback or startPlayback had to wait for focus; a focus gain
     * resumes only then, so a user's pause stays paused.
     */
    private boolean pausedForFocus;
    /**
     * Kept after the wait ends so playlistExpanded can ask for the rebuilt playlist; cleared once
     * the system reports it cancelled.
     */
    private PendingIntent playlistLoadIntent;
    /**
     * Non-null only between waitForPlaylist and the matching load, a manager failure, or stop.
     */
    private String awaitedPlaylistId;
    private BroadcastReceiver managerReceiver;
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper; the static manager callbacks post here so playlist changes run on
     * the main thread rather than the manager's worker.
     */
    private Handler handler;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // getPosition returns -1 before the player can report a duration, in which case no
            // position is sent this tick.
            int position = getPosition();
            if (position >= 0) {
                Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
                changed.putExtra(EXTRA_SEEK_POSITION, position);
                broadcast(changed);
                onPlaybackProgress(TimeFormatter.format(position), getDuration());
            }
            // The chain ends by itself once playback leaves Playing; pause, stop and playTrack
            // also remove it directly.
            if (isPlaying()) {
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * Asks for and gives up audio focus, and hands focus changes to the service.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Obtained from the enclosing service's context when the helper is built in onCreate.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * Android O path: the listener is carried by the AudioFocusRequest built in
         * getAudioFocusRequest.
         */
        @TargetApi(26)
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Pre-O path: this helper registers itself as the listener for the given stream.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Must receive the same request object that gained focus, which is why
         * getAudioFocusRequest caches it.
         */
        @TargetApi(26)
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus regained: resume only if the pause was caused by focus loss and the service is
            // still paused.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
                if (pausedForFocus && isPaused()) {
                    resume();
                }
            } else {
                // Every other change, including transient losses, pauses with byRequest false so a
                // later gain resumes.
                audioFocus = AudioFocus.NoFocus;
                pause(false);
            }
        }
    }

    /**
     * A playlist manager loaded a playlist (on its worker thread). The running service takes it
     * when it waits for it to play a track, or when its own copy was rebuilt since.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local so the null check and the posted call refer to the same instance
        // even if onDestroy clears the field meanwhile.
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    /**
     * A playlist manager rebuilt the playlist that source was (on its worker thread). The running
     * service playing it marks it for reloading, and asks for the load when it knows how.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = runningService;
        if (service != null && source != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistExpanded(source);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before runningService is published, so the static callbacks never find a service
        // without a handler.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper();
        // Notification channels exist only from Android O; earlier versions ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, leaving a later instance registered if one has
        // replaced it.
        if (runningService == this) {
            runningService = null;
        }
        // Callbacks go first so positionUpdater cannot query the player after it is released.
        handler.removeCallbacks(positionUpdater);
        stopWaitingForPlaylist();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        abandonAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent without PLAYER_TYPE keeps the type already set.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; no branch matches and the service just sits
        // idle.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            pauseIfPlaying();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            playIfPaused(intent);
        }
        return getStartFlags();
    }

    /** The id of the foreground notification (the soundboard's is 1). */
    int getNotificationId() {
        // Passed to startForeground, so each call replaces this service's notification instead of
        // adding one.
        return 2;
    }

    /** Sticky: a killed service is started again, idle. */
    int getStartFlags() {
        return START_STICKY;
    }

    /**
     * Hooks for subclasses, empty here; this one receives the formatted position and the duration
     * in ms, or -1 when unknown, once per tick.
     */
    protected void onPlaybackProgress(String position, long duration) {
    }

    protected void onPlaybackError(String message) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackRewound() {
    }

    /**
     * Subclasses may return their own strings here to take different start actions.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    /** Next track. */
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /** Previous track. */
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Plays the track at TRACK_INDEX (else the current one) of the playlist; the track already
     * playing goes on and a paused one resumes. When PLAYLIST_ID names a playlist the service does
     * not hold, it first sends PLAYLIST_LOAD_INTENT and plays once the manager has loaded it.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // -1 when absent, which the index check below turns into the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any playlist id other than the held one starts a wait; without a load intent
        // waitForPlaylist does nothing, and nothing plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, intent);
            return;
        }
        if (playlist == null) {
            return;
        }
        // Example: index -1 on a five-track playlist whose current index is 3 plays track 3; if
        // the current index is also invalid, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // A stopped player or another track starts fresh; the same track paused resumes; the same
        // track playing or preparing is left alone.
        if (isStopped() || !item.matches(currentItem)) {
            playTrack(index);
        } else if (isPaused()) {
            resume();
        }
    }

    /** Plays the URL in the intent's data as a playlist of its own (TITLE names it). */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // Replaces the playlist outright; setPlaylist carries the old owner page over only
            // when isSameAs holds.
            setPlaylist(new Playlist(url, Collections.singletonList(
                    new AudioItem(url, title != null ? title : url, AudioItem.TrackType.REMOTE))));
            playTrack(0);
        }
    }

    /** byRequest is false when the pause comes from a loss of audio focus, whose return resumes. */
    void pause(boolean byRequest) {
        // canPerform guards the call so a player not in a pausable state is left untouched.
        if (isPlaying() && mediaPlayer.canPerform(StatefulMediaPlayer.Operation.PAUSE)) {
            mediaPlayer.pause();
            // A requested pause clears the flag, so a later focus gain will not restart playback.
            pausedForFocus = !byRequest;
            handler.removeCallbacks(positionUpdater);
            setPlaybackState(PlaybackState.Paused);
            // The notification stays in the foreground, now with the paused suffix.
            setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPlaybackPaused();
        }
    }

    void stop() {
        handler.removeCallbacks(positionUpdater);
        // Ending the wait first keeps a playlist that loads later from starting playback.
        stopWaitingForPlaylist();
        if (mediaPlayer != null) {
            // Reset rather than released, so the next playTrack can reuse the player.
            mediaPlayer.reset();
        }
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
        // Ends the started service; Android keeps it alive while pages remain bound.
        stopSelf();
    }

    void skip() {
        // Plays only when next reports that it moved to a track; otherwise nothing changes.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
            onPlaybackSkipped();
        }
    }

    void rewind() {
        // The size check keeps previous and playTrack away from an empty playlist.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
            onPlaybackRewound();
        }
    }

    /** The Paused broadcast of this pause carries the paused AUDIO_ITEM. */
    void pauseIfPlaying() {
        // Paused by request, so regaining focus will not undo the ad's pause; the ad ends it with
        // PLAY_IF_PAUSED.
        if (isPlaying()) {
            pause(true);
        }
    }

    /** Resumes only when paused on the intent's AUDIO_ITEM (or on anything, without one). */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // matches needs a non-empty uri and equal type and title, so a different or empty item
        // leaves the service paused.
        if (isPaused() && currentItem != null && (item == null || currentItem.matches(item))) {
            resume();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resume marks Playing first; startPlayback may then demote it to Paused if focus is
        // refused.
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist reports no next track, stop ends the service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        playbackFailed();
        return true;
    }

    /** Starts the prepared or paused player, once audio focus is held (else when it comes). */
    void startPlayback() {
        requestAudioFocus();
        // Without focus the track waits as Paused with pausedForFocus set, and the focus
        // listener's gain starts it.
        if (audioFocus != AudioFocus.Focused) {
            pausedForFocus = true;
            setPlaybackState(PlaybackState.Paused);
            return;
        }
        pausedForFocus = false;
        mediaPlayer.start();
        // Removing before posting keeps exactly one position chain running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    private void playTrack(int index) {
        // getItem returning null covers invalid indexes and a missing playlist.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        handler.removeCallbacks(positionUpdater);
        // The listeners and audio attributes are set once on the new player and survive later
        // resets.
        if (mediaPlayer == null) {
            mediaPlayer = new StatefulMediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(getAudioAttributes());
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        } else {
            // Reset returns the player to its idle state, which setDataSource requires.
            mediaPlayer.reset();
        }
        // The title and TRACK_CHANGED go out before the data source is set, so pages show the new
        // track even if it fails to load.
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor asset = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    // Offset and length select this asset inside the file the descriptor refers
                    // to.
                    mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    asset.close();
                }
            } else {
                // Only a pinned entry gives a path; an unknown key yields "", and a path whose
                // file is gone also falls back to the URL.
                AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
                String download = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
                streaming = download.isEmpty() || !new File(download).exists();
                mediaPlayer.setDataSource(streaming ? item.uri : download);
            }
            // Ends in onPrepared or onError, both called through the listeners set above.
            mediaPlayer.prepareAsync();
            setPlaybackState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            playbackFailed();
        }
    }

    private void playbackFailed() {
        String message = getString(R.string.audio_error_cannot_play, getCurrentTitle());
        handler.removeCallbacks(positionUpdater);
        // The player is left as is; the next playTrack resets it.
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastError(message);
        onPlaybackError(message);
    }

    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // Without a PendingIntent the service cannot ask for the playlist, so the request is
        // dropped silently.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            return;
        }
        // Drops a previous wait and its receiver before the new one is set up.
        stopWaitingForPlaylist();
        awaitedPlaylistId = playlistId;
        // May be -1; playlistLoaded replaces an invalid index with 0.
        trackIndex = index;
        playlistLoadIntent = loadIntent;
        final String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no failure is heard, and the wait ends only with a matching load or
        // stop.
        if (managerPrefix != null) {
            // The manager's answer when it cannot load: stop waiting
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent answer) {
                    String status = answer.getStringExtra(EXTRA_MANAGER_STATUS);
                    // Either action, or a status naming a failed or cancelled load, ends the wait
                    // with an error broadcast.
                    if (answer.getAction().endsWith("PLAYLIST_NOT_LOADED")
                            || PlaylistStatus.ERROR_LOADING.name().equals(status)
                            || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                        stopWaitingForPlaylist();
                        setPlaybackState(PlaybackState.Stopped);
                        broadcastError(getString(R.string.audio_error_playlist_not_loaded));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        // Pages show the requested title and Preparing while the manager loads.
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        setPlaybackState(PlaybackState.Preparing);
        sendLoadIntent();
    }

    private void stopWaitingForPlaylist() {
        awaitedPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void sendLoadIntent() {
        try {
            // Asks the manager to load; the result comes back through onPlaylistLoaded.
            playlistLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            playlistLoadIntent = null;
        }
    }

    private void playlistLoaded(Playlist loaded) {
        // A null awaitedPlaylistId never equals a loaded id, so loads arriving outside a wait fall
        // through to the reload branch.
        if (loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            stopWaitingForPlaylist();
            setPlaylist(loaded);
            playTrack(loaded.isValidIndex(trackIndex) ? trackIndex : 0);
        } else if (reloadPending && loaded.isSameAs(playlist)) {
            // The rebuilt playlist goes on from the track that is playing
            int index = loaded.indexOf(currentItem);
            if (index == -1 && currentItem != null) {
                index = loaded.indexOfUri(currentItem.uri);
            }
            // An unfound track leaves the loaded playlist's own current index; playback itself is
            // not restarted.
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
            reloadPending = false;
        }
    }

    private void playlistExpanded(Playlist source) {
        if (source.isSameAs(playlist)) {
            // Marked even without a load intent, so a load the page triggers later is still taken.
            reloadPending = true;
            if (playlistLoadIntent != null) {
                // The manager loads it after saving the rebuilt playlist
                sendLoadIntent();
            }
        }
    }

    void setPlaybackState(PlaybackState state) {
        // Keeps the playlist's own copy equal, since pages may read state from the playlist.
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, state.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The paused item lets the ad later resume only the same track through playIfPaused.
        if (state == PlaybackState.Paused && currentItem != null) {
            changed.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        }
        broadcast(changed);
    }

    /** Shows the foreground notification with this text; a tap opens the playlist's page. */
    void setNotificationText(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && playlist.title != null
                        ? playlist.title : getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Without an owner class the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent page = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, page, flags));
        }
        // Each call re-posts the foreground notification under the same id, replacing the previous
        // text.
        startForeground(getNotificationId(), builder.build());
    }

    private void setNowPlayingText(String text) {
        // Null becomes "" so receivers always get a string.
        nowPlayingText = text != null ? text : "";
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(changed);
    }

    private void broadcastError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(error);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    void requestAudioFocus() {
        // On O and later the cached request is used, so abandoning later can pass the same object.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                        : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // Marks NoFocus only when the system confirms the release; a failed release leaves
        // Focused.
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                        : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    /** Built once, so giving focus up passes the request that gained it. */
    @TargetApi(26)
    AudioFocusRequest getAudioFocusRequest() {
        // Built lazily on first use, with the helper as listener.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    @TargetApi(21)
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the current track comes from the network, not from its download. */
    public boolean isStreaming() {
        // Stopped playback and asset tracks never count as streaming, whatever the field holds.
        return !isStopped() && currentItem != null && currentItem.isRemote() && streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service plays tracks of this playlist from now on. A rebuilt playlist keeps the page
     * the old one belonged to.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Keeps the tap target when the rebuilt copy arrives without an owner.
        if (newPlaylist != null && newPlaylist.ownerClassName == null && newPlaylist.isSameAs(playlist)) {
            newPlaylist.ownerClassName = playlist.ownerClassName;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The incoming playlist takes on the service's current state.
            playlist.playbackState = playbackState;
        }
    }

    /** The track loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The current track's title. */
    public String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** True when position and duration are known. */
    public boolean hasTrack() {
        // canPerform on GET_DURATION decides when position and duration may be queried.
        return mediaPlayer != null && mediaPlayer.canPerform(StatefulMediaPlayer.Operation.GET_DURATION);
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        // The position broadcast goes out at once, without waiting for the next tick.
        if (mediaPlayer != null && mediaPlayer.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) {
            mediaPlayer.seekTo(position);
            Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
            changed.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(changed);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** False when a page has just handed over a current copy of the playlist. */
    public void setReloadPending(boolean reloadPending) {
        // Setting false stops a later load of the same playlist from replacing the page's copy.
        this.reloadPending = reloadPending;
    }
}
