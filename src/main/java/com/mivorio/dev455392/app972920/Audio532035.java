/*
 * Runs a screen listing audio tracks described by resource arrays. It binds to a playback service
 * and a download cache service, and keeps the controls, seek bar, title and list rows in step with
 * the local broadcasts they send. The track list is either built at once from the arrays or, when
 * they need expanding, supplied by a playlist manager service through a static holder plus a
 * broadcast. onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Track info uses managed dialogs 2 and 3. Setting a track as a device sound
 * passes through permission prompts that keep the pending choice in two fields.
 */
package com.mivorio.dev455392.app972920;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, for row taps and for the adapter's
 * long-press menus. Because of this, onClick, onItemClick and onCreateContextMenu are the entry
 * points for all user actions on the list and the controls.
 */
public class Audio532035 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reacts to playback broadcasts that arrive through the local broadcast manager. An instance
     * exists only between onStart, which creates and registers it, and onStop, which unregisters
     * it and sets the field to null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service's playlist is the same list shown here.
            // When the service plays another list, neither the controls nor the rows change.
            if (!isPlayingPlaylist()) return;

            // Actions sent from AudioService:
            if ("com.mivorio.dev455392.app972920.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf rejects any other string with an exception.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop sets the cached seek bar to null, so a broadcast after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is cleared only when it is not already the no-track
                        // placeholder. A player that stops while nothing is loaded keeps showing
                        // the placeholder instead of a blank line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While the track loads, the title comes straight from the service, and
                        // the position display is reset to zero. The pause button shows because
                        // preparing counts as playing for the controls.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi reads the duration and position from the service. While
                        // the service reports playing, it also schedules progressTicker, which
                        // then keeps the seek bar moving once a second.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // In Paused the play button comes back and the current time starts
                        // blinking. The Stopped, Preparing and Playing cases call stopBlink, which
                        // ends the blinking.
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row, since rows reflect the playing track. It
                // then starts a cache pass that marks the current item as playing, streaming or
                // paused in the cache service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheCleanup();
            }
            else if ("com.mivorio.dev455392.app972920.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar and the time label. The seek
                // bar's max is set from getDuration in updatePlayerUi, so both values must use the
                // same unit.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev455392.app972920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }

            }
            else if ("com.mivorio.dev455392.app972920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track placeholder. A real text is
                // replaced by an empty string when the service is stopped and the title shows
                // something other than the placeholder. For example, a stopped player showing
                // "Song A" ends up with a blank title.
                if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
                    newNowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newNowPlayingText = "";
                }
                setTrackTitle(newNowPlayingText);
            }
            else if ("com.mivorio.dev455392.app972920.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev455392.app972920.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title. A broadcast without a message
                // leaves the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to the playlist manager. The loaded list itself is read from the
     * manager's static getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist p;
            String action = intent.getAction();

            // Actions sent from Audio532035_PlaylistManager:
            if ("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced. It is true when the
                // service holds no list, or holds the list this screen showed until now, so the
                // service can be moved onto the new copy below.
                boolean audioServicePlayingCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle are read from preferences before the field changes and are
                // written onto the loaded list. The user's last choice therefore wins over
                // whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio532035_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Both the field and the argument point to the new list at this call.
                    // attachPlaylistToService compares the service's list against it, carries over
                    // the current track index, and then hands it to the service.
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    // A track info fetch that waited for the list goes on
                    if (pendingItem != null && infoTask == null) {
                        // A track-info request restored after recreation waits in pendingItem with
                        // no task while the list is missing. Showing dialog 3 again runs
                        // onPrepareDialog, which can now start the fetch because the playlist and
                        // its folder are present.
                        showDialog(3);
                    }

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is written back through the manager. The expanded
                    // branch below skips this step because expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    // Setting the list again here, after attachPlaylistToService, also resets
                    // trackIndex to 0. This happens only when the service held no list or the old
                    // list before the reload.
                    if (audioServicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerUi();

                    // If the service is paused on this list, the time label resumes blinking.
                    // Without this step, a reload would leave the paused state without its
                    // blinking cue.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved list exists, the screen falls back to rebuilding it from
                // the resource arrays. The result then arrives as PLAYLIST_EXPANDED, or as ERROR
                // with ERROR_EXPANDING.
                expandPlaylist();
            }

            else if ("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This mirrors the loaded branch without savePlaylist and without the UI refresh
                // calls. The lines after the if run even when the manager holds no list.
                boolean audioServicePlayingCurrentPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio532035_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    // A track info fetch that waited for the list goes on
                    if (pendingItem != null && infoTask == null) {
                        showDialog(3);
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioServicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The refresh spinner started by expandPlaylist stops whether or not a list came
                // back.
                hideRefreshAction();

            }

            else if ("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            else if ("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // The STATUS extra must be a PlaylistStatus name or valueOf throws. Of the three
                // error kinds, only a failed expansion changes the screen, by stopping the
                // spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for cache broadcasts. LOADED and STATUS_CHANGE are the two actions registered for it
     * in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache map is lined up with the files and the player; any other change
            // redraws the list.
            if ("com.mivorio.dev455392.app972920.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheCleanup();
            }
            else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * A background pass that brings the cache service's per-URL records in line with the files on
     * disk and with the player's current track. The owner field must be set before execute. The
     * pass returns true when it changed anything, and onPostExecute redraws the list only in that
     * case.
     */
    final class CacheCleanupTask extends AsyncTask<Object, String, Object> {
        /**
         * This is set by startCacheCleanup before execute. It gives the background thread access
         * to the activity's playlist and to both services.
         */
        Audio532035 owner;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = owner.playlist;
            // Without a list or a bound cache service there is nothing to reconcile. The pass
            // returns false, so no redraw follows.
            if (playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
                return new Boolean(false);
            }

            boolean result = false;
            // When caching is disabled, every exists check below is false. Pinned items are then
            // marked not downloaded, and downloaded items drop to NONE, even if their files are
            // still on disk.
            boolean useCacheLimit = CachePolicy.isCachingEnabled();
            boolean shouldDownloadQueue = CachePolicy.isAutoDownloadEnabled();

            // With the player bound, the pass also fixes playing marks. Without the player, the
            // else branch further down only checks files.
            if (owner.audioService != null) {
                // When the service plays another list, the items are compared with
                // AudioItem.empty(), and nowPlayingMatches is only read together with
                // hasCurrentSong. As a result, no item of this list is treated as current.
                boolean hasCurrentSong = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem nowPlaying = (hasCurrentSong ? owner.audioService.getCurrentItem() : AudioItem.empty());
                int n = owner.playlist.size();
                // The loop checks isCancelled before each item. A newer pass started by
                // startCacheCleanup cancels this one, and it then stops at the next item.
                for (int i=0; i<n && !isCancelled(); ++i) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean nowPlayingMatches = item.matches(nowPlaying);
                        // Items the cache service does not know are skipped by the file checks.
                        // They can still receive the player's state in the block further down.
                        if (owner.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            // A pinned item keeps its record. It is only marked not downloaded
                            // when its file is gone, and a redraw is requested. A pinned item
                            // whose file exists changes nothing.
                            if (cacheItem.pinned) {
                                boolean exists =
                                        useCacheLimit &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(owner.audioCacheService.getFilePath(url)).exists();
                                if (!exists) {
                                    owner.audioCacheService.markDownloaded(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists =
                                        useCacheLimit &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(owner.audioCacheService.getFilePath(url)).exists();
                                if (exists) {
                                    owner.audioCacheService.markDownloaded(url, true);
                                }
                                else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // The state is read from the same CacheItem object fetched above,
                            // after the marks above may have been applied to this URL.
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued items that can be downloaded and are
                            // not live streams are handed back to downloadFile. Otherwise they
                            // stay queued.
                            if (shouldDownloadQueue && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Restart downloading the item.
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // Only the current track may stay marked as playing or streaming.
                                if (!hasCurrentSong || !nowPlayingMatches) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED. This clears marks
                                    // left behind when the player moves on or stops.
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // Mark the current track with the player's state.
                        if (hasCurrentSong && nowPlayingMatches) {
                            // Streaming versus playing is decided by the service, so a remote
                            // track played without a local file is marked STREAMING.
                            if (owner.audioService.isPlaying()) {
                                owner.audioCacheService.setStatus(
                                        url,
                                        owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                result = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                // A paused player marks the item PAUSED. A stopped player leaves
                                // the state set earlier in the pass.
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {
                // This is the same file reconciliation as above, minus the playing and queued
                // handling, for when the player is not bound.
                int n = owner.playlist.size();
                for (int i=0; i<n && !isCancelled(); ++i) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (owner.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean exists =
                                        useCacheLimit &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(owner.audioCacheService.getFilePath(url)).exists();
                                if (!exists) {
                                    owner.audioCacheService.markDownloaded(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists =
                                        useCacheLimit &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(owner.audioCacheService.getFilePath(url)).exists();
                                if (exists) {
                                    owner.audioCacheService.markDownloaded(url, true);
                                }
                                else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            final boolean result;
            if (!(result = ((Boolean)changed).booleanValue()) || isCancelled()) return;
            if (owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * At most one pass is tracked. onStop cancels it and sets the field to null, and
     * startCacheCleanup replaces it.
     */
    private CacheCleanupTask cacheTask;

    /**
     * Starts a cache cleanup pass, after cancelling one still running.
     */
    private void startCacheCleanup() {
        // cancel(true) may interrupt the old thread. The old loop also stops at its next
        // isCancelled check, so the two passes do not keep writing to the cache side by side.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheCleanupTask();
        this.cacheTask.owner = this;
        this.cacheTask.execute();
    }

    /**
     * This view holds the inflated content of dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The text and scroll offset shown in the track info dialog. They are saved and restored
     * through the instance state bundle, so the dialog can be refilled after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This holds the track whose info is being fetched or waiting to be fetched. It is saved as a
     * parcelable under GettingTrackInfo, and clearTrackInfoLoading, showTrackInfo, onDestroy and a
     * cancelled progress dialog set it back to null.
     */
    AudioItem pendingItem;
    /**
     * This holds the running info fetch, or null. Together with pendingItem it tells the playlist
     * receivers whether a restored request still needs dialog 3 to start it.
     */
    MetadataTask infoTask;
    /**
     * This is compared by isNewHtml before live-stream stats are fetched, and it is saved under
     * the LastBad7Html key. Being volatile, writes from another thread become visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * The value -1 means the theme colour has not been read yet. onCreate fills it from
     * AppDefaults, and the share texts pass it to AppDefaults.getDefaultName.
     */
    int themeId = -1;

    private static boolean flagEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private boolean retainedForConfigChange;
    /**
     * These hold the pending sound choice while permission prompts are up. The type is 1 for
     * ringtone, 2 for notification and 3 for alarm, and -1 means none. The type doubles as the
     * storage permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private int toolbarColor;
    /**
     * This is true when the track arrays need the playlist manager to expand them. It controls
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * This flag asks for the first track to play once both the list and the service are ready.
     * onCreate clears it, and only refreshAdapter and onServiceConnected read it.
     */
    private boolean autoPlayPending;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours start at the same value until applyColors replaces them from the toolbar theme
     * or from the swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * serviceBinding marks a bind call whose connection has not arrived yet. Together with
     * serviceBound, it stops onStart from binding twice and tells onStop that an unbind is due.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * The handler is created with the activity on the main thread. Runnables posted to it from
     * task callbacks therefore touch dialogs and views on that thread.
     */
    private final Handler uiHandler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * This mirrors the text last given to setTrackTitle. It is used to tell the no-track
     * placeholder from a real title and is saved across recreation as StatusText.
     */
    private String statusText;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int rotation = -1;
    /**
     * refreshInProgress remembers that the spinner should show once the menu item exists.
     * needRefresh decides whether the refresh item is kept in the menu at all.
     */
    private boolean refreshInProgress, needRefresh;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * This is the track index passed in the AutoPlayTrack extra. The value -1 means none, and the
     * field is reset once the track has been played or skipped.
     */
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;

    private AudioCacheController cacheConnectionState;

    /**
     * Links the activity to the playback service. The playlist and auto-play logic runs only on
     * connect, so any list loaded before binding is handed over here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The rest of this method checks audioService before using it, so a reference that
            // yields null leaves the screen in its idle state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // If the service has no list or an empty one, it takes this screen's list. If it
                // already plays the same list, the screen adopts the service's instance so both
                // work on one object, and the adapter is switched to it. A different list in the
                // service is left alone.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setReloadPending(false);
                } else {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.trackIndex = 0;
                        audioService.setReloadPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // A track from the intent wins over a pending first-track request. Both are
                // consumed here so that a later refreshAdapter does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, and audioService keeps its last reference. playTrack
            // relies on this pair to decide whether to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service first switches to the shared cache file and then merges this
            // screen's own file. When it broadcasts LOADED, AudioCacheServiceReceiver starts a
            // reconciliation pass.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.loadForMerge("Audio532035_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flags are reset here. audioCacheService keeps its reference, and the
            // context menu actions use it as long as it is non-null.
            cacheConnectionState = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, which makes the paused
     * time blink. stopBlink stops the timer and makes the label visible again.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second. It re-posts itself on the seek bar only
     * while the service reports playing, so pausing or stopping ends the loop after the next tick.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none. The label then shows 0:00, and the
                // seek bar is given -1, which SeekBar clamps to its minimum.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Lowercasing the literal gives the event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for the messages shown by setAudioAs.
     * Any other type throws, and setAudioAs only receives these three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * statusText is updated even when the title view cannot be found. onStop clears the cached
     * view, so the next call looks it up again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The label is looked up lazily and cached, so calls before the controls are inflated do
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sends the manager an empty list that carries the name, modes and owner class, together with
     * the four resource arrays to expand it from. The manager saves the result to the same JSON
     * file after expanding. The spinner shows until PLAYLIST_EXPANDED or an expansion error comes
     * back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio532035_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audio532035/playlist_972920_455392_532035";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Playlist p = pb.build();
        Audio532035_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra(
                "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio532035_track_files);
        intent.putExtra(
                "com.mivorio.dev455392.app972920.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio532035_track_titles);
        intent.putExtra(
                "com.mivorio.dev455392.app972920.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio532035_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev455392.app972920.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio532035_track_types);

        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME",
                "Audio532035_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved list, passing an age limit in milliseconds. The callers
     * pass 0 while restoring track info, and otherwise 86400000, which is 24 × 60 × 60 × 1000, one
     * day. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.action.LOAD",
                null, this, Audio532035_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME",
                "Audio532035_playlist.json");
        intent.putExtra(
                "com.mivorio.dev455392.app972920.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list. It then restores the
     * scroll position, starts a cache pass and handles any pending auto-play. A missing recycler
     * view makes it return before any of that.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    this.playlist, R.layout.audio_list_row_audio532035);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex is written by savePlaylistState into the activity's own preferences, which are
        // a different file from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
        startCacheCleanup();

        // Auto-play only starts a track when the service is stopped, or paused on another list.
        // For example, with the service paused on this same list, nothing plays, but the request
        // is still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingNewPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingNewPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingNewPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }

    }

    /**
     * The named file holds REPEAT_MODE and PLAYLIST_MODE, which getRepeatMode, getShuffleMode,
     * setRepeatMode and setShuffleMode read and write.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app972920.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when both the service and the list exist and the service's list is the same as
     * this one. Most controls and receivers use this to decide whether to follow the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The stored mode defaults to OFF when nothing is saved. A stored string that is not a
     * RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The stored mode defaults to SEQUENTIAL, under the key PLAYLIST_MODE. A stored string that is
     * not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable with the inactive tint and return
     * early. SHUFFLE keeps the current drawable and gets the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            boolean shuffleOn;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleOn = true;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(shuffleOn ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this screen's list and the service's list right away. The service's list is
     * shuffled separately only when it is not the identical object, so one shared list is not
     * shuffled twice. The mode is committed to preferences synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Shuffle the current playlist's order right away.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
            // isIdenticalTo, unlike isSameAs, is used here so that an equal but distinct service
            // copy still gets its own shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.isIdenticalTo(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and unknown modes reset the plain drawable
     * with the inactive tint and return early. The two repeating modes end with the active tint
     * applied at the bottom.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            boolean repeatOn;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatOn = true;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatOn = true;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(repeatOn ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to this list, updates the icon and commits it to
     * preferences. The toast appears only for a non-empty message, so menu choices that pass null
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track selected.
    private void attachPlaylistToService(Playlist playlist) {
        // The method returns without handing over when the service is not bound or no list is
        // given.
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.resetComparison();
            // At both call sites the field has already been set to the argument, so this compares
            // the service's list with the new one. A list that neither matches nor is the same as
            // the new one keeps the service untouched.
            if (!current.matches(this.playlist)) {
                if (!current.isSameAs(playlist)) {
                    return;
                }
                // The new list takes over the service's current index when that index still points
                // at the playing item. Otherwise the playing item is searched for in the new list,
                // first by item and then by URI. A failed search gives -1, and isValidIndex then
                // rejects it.
                int i = current.getCurrentIndex();
                if (i == -1 || !AudioItem.itemsMatch(current.getItem(i), audioService.getCurrentItem())) {
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        i = playlist.indexOf(nowPlaying);
                        if (i == -1) {
                            i = playlist.indexOfUri(nowPlaying.uri);
                        }
                    } else {
                        i = -1;
                    }
                }
                if (playlist.isValidIndex(i)) {
                    playlist.setCurrentIndex(i);
                }
            }
            // The list takes on the service's playback state, which savePlaylistState later saves
            // by name.
            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter may report for rows without a valid position, are
        // ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position, as
     * onContextItemSelected expects. The track info entry is added only for a real item. The
     * ringtone entry is added only on devices that can take calls.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem trackItem = this.playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout setup comes first, then the saved state, then the list source. This order matters
        // because refreshAdapter needs the recycler view, and the track info flags decide the load
        // age below.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio532035_activity_title);

        // The stub is inflated into the music controls layout. NO_ID lets the inflated root keep
        // its own id, and a failed inflate hides the stub.
        ViewStub v = findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since later code calls it without checking.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppDefaults.getDefaultColor(this);
        }
        boolean trackInfoPending = false;
        // trackInfoPending becomes true if the info dialog was showing or a fetch was in flight.
        // That makes the playlist load below use an age limit of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored from the saved bundle before any service broadcast arrives, so
            // a recreated screen shows the last text at once.
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding for this screen, no new request is sent.
        // The result arrives through the playlist receiver instead.
        boolean startedServiceWithResult = Audio532035_PlaylistManager.isLoadingOrExpanding(this);
        if (!startedServiceWithResult) {
            this.playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio532035_track_types,
                            R.array.Audio532035_track_files);
            // A list that needs no expansion is built right away from the four arrays and shown.
            // An expandable one is loaded from its saved file, and the refresh item is kept in the
            // menu.
            if (!this.playlistExpandable) {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audio532035/playlist_972920_455392_532035";
                pb = pb.addTracks(this, R.array.Audio532035_track_files,
                        R.array.Audio532035_track_titles,
                        R.array.Audio532035_track_descriptions,
                        R.array.Audio532035_track_types);
                pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();
                this.playlist = pb.build();
                refreshAdapter();
            }
            else {
                this.needRefresh = this.playlistExpandable;
                boolean rebuilding = showingTrackInfo || trackInfoPending;
                loadPlaylist(rebuilding ? 0 : 86400000L);
            }
        }
        else {
            // After recreation the restored flags stay as they were. A fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        this.needRefresh =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Audio532035_track_types,
                                        R.array.Audio532035_track_files);
            }
            // A running expansion gets its spinner back. If the menu does not exist yet,
            // showRefreshAction only records the wish.
            if (Audio532035_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        WindowManager manager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyColors take the colours from the toolbar theme. onToolbarSwatchReady may
        // later replace them.
        applyColors(-1);
    }

    /**
     * Checks storage, the list, the item, live streams and telephony in that order. Each failure
     * shows a long toast and stops. On success, SetRingtoneService receives the item, the list's
     * folder and the RingtoneManager type.
     */
    private void setAudioAs(final int position, final int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem =
                playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony, so notification and alarm sounds can still be set on
        // devices without a phone radio.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev455392.app972920.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev455392.app972920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev455392.app972920.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Receives the RINGTONE_SET and ERROR results from SetRingtoneService, and neither changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app972920.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app972920.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onStart() {
        // Binding happens once per start. serviceBinding stays true until onStop unbinds, so a
        // second onStart before the connection arrives does not bind again.
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev455392.app972920.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // cacheBound is set before the connection arrives, so onStop unbinds the cache service
            // even when it has not connected yet.
            cacheBound = true;
        }

        // Each receiver is created and registered only when its field is null. onStop sets the
        // fields back to null, so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app972920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // This draws the idle state before the service connects. onServiceConnected then calls
        // updatePlayerUi again with real data.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, and the request is dropped so that no callback opens
        // a dialog on a destroyed screen.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, playback state and current index are saved on every pause, so
        // refreshAdapter can restore the scroll position later.
        savePlaylistState();

        this.retainedForConfigChange = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload on restart. A list whose manager status is EXPANDED is
        // expanded again, and a SAVED one is loaded with the one-day limit. Any other status
        // leaves the list as it is.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio532035_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here mirror the ones read in onCreate, so renaming one side breaks
        // restoring track info or the refresh state.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing. Otherwise the last stored
        // offset is saved.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration change in progress, and onPause clears it again.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on stop unless the manager is already saving or expanding it. This
        // avoids a second write to the same file.
        if (this.playlistExpandable && !Audio532035_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A cache pass must not outlive the stop, because it reads the service fields that are
        // unbound below.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // serviceBinding is cleared only together with an actual unbind, which a binding still
        // pending gets too. onStart and playTrack set it again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // The cached views are forgotten, so the next start and the next broadcasts look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // The spinner state is cleared, and onRestart or onCreate show it again if an expansion is
        // still running.
        hideRefreshAction();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the request.
                // removeDialog then makes the next showDialog(3) create a new dialog. Nothing
                // happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio532035.this.infoTask != null) {
                            Audio532035.this.infoTask.cancel(true);
                            Audio532035.this.infoTask = null;
                            Audio532035.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled each time it is shown. Each section's heading, divider and text are
        // hidden together when its value is empty.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The dialog stays as it was unless showingTrackInfo is set, which happens in
                // showTrackInfo or after a restore.
                if (!this.showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the no-title text instead.
                    text.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content. It happens only when a description is present, since that
                            // is the section that can overflow.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, Audio532035.this.trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                break;
            }
            case 3:
                // Without a pending item, the dialog is dropped and a toast appears. Both are
                // posted so they run after the current showDialog call finishes.
                if (this.pendingItem == null) {
                    // Dismiss the dialog and inform the user that we
                    // were unable to show the track info.
                    if (uiHandler != null) {
                        uiHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Audio532035.this,
                                                R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                    }
                    return;
                }
                if (pendingItem.type.isLiveStream()) {
                    // A live stream's listener stats are fetched only when its location is
                    // non-null and differs from lastBadHtml. Otherwise the dialog opens right away
                    // with empty stats.
                    if (isNewHtml(pendingItem.uri)) {
                        // Stats are fetched by URI, and the lookup listener receives the outcome
                        // for this item.
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        final ItemActionListener cb = new Audio532035_TrackLookupListener(this, item);
                        StatsTask statsTask = new StatsTask(cb);
                        infoTask = statsTask;
                        statsTask.execute(item.uri);
                        break;
                    }
                    // If the URI is null or the same as lastBadHtml, the dialog opens at once with
                    // no listener stats.
                    showTrackInfo(pendingItem, ListenerStats.empty());
                }
                else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    final ResultCallback cb = new Audio532035_TrackInfoResultHandler(this, item);
                    // Asset tracks are read from the app package, and remote tracks are probed by
                    // URI.
                    if (item.isAsset()) {
                        // The folder comes with the playlist. A recreated page is still loading
                        // it, and shows this dialog again once it is there.
                        if (playlist == null) {
                            break;
                        }
                        AssetMetadataTask assetTask = new AssetMetadataTask(cb);
                        infoTask = assetTask;
                        try {
                            // The folder is prefixed with a slash when it is set. For example,
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3", and an empty
                            // folder opens "a.mp3" as given.
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(getAssets().openFd(fileName));
                        }
                        catch (IOException ex) {
                            // A missing asset ends the request the same way as a missing item: the
                            // state is cleared, the progress dialog is dropped and a toast is
                            // posted.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(
                                                        Audio532035.this,
                                                        R.string.unable_to_get_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        // Remote tracks are examined by StreamInfoTask using the item's URI, and
                        // the result handler receives the outcome.
                        StreamInfoTask remoteTask = new StreamInfoTask(cb);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml. Null is never new.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Marks the track-info request as done, so onSaveInstanceState no longer saves it as in flight.
     */
    void clearTrackInfoLoading() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * A freshly fetched track info dialog opens at the top.
     */
    void refreshTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch at once and posts the switch from the progress dialog to the info dialog onto
     * the UI thread. Stats are compared with the shared empty instance by reference.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.infoTask = null;
        this.pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String shoutcast = "";
                            if (stats != null && stats != ListenerStats.empty()) {
                                final String newLine = System.getProperty("line.separator");
                                // For example, a title "Station" with the stats song "Tune"
                                // becomes "Station", two line separators, then "Tune". An empty
                                // stats title leaves just the item title.
                                if (stats.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = item.title;
                                }
                                // A non-zero online value picks the online text. The stats lines
                                // are joined with the system line separator.
                                shoutcast = getString(stats.online != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + newLine +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                stats.currentListeners,
                                                stats.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = shoutcast;
                            // Artist, album and year are blanked, so onPrepareDialog hides those
                            // sections. Only the title, stats and description show.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            // This re-check runs once the dialog is shown; it has no effect on the
                            // dialog.
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item always shows as an icon action. Otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is shown now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle cases leave handled false, so those items are also passed on to the
        // superclass. The repeat cases count as handled only when a list exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // For a track the service holds, the text is listening_to with the now-playing
                // text unless that text is empty or the placeholder. A remote track then adds a
                // space and its URI. Without a service track, the current row is described by
                // describeTrack.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        trackTitle = currentTrack.uri;
                        message += trackTitle;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                // An empty message falls back to listening_to with the app's default name for the
                // theme.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDefaults.getDefaultName(this, themeId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        else {
            return (super.onOptionsItemSelected(item));
        }
    }

    /**
     * One Toast object is reused and only its text changes, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes. Any shuffle mode other than
        // SEQUENTIAL checks the on entry, and any repeat mode other than the two repeating ones
        // checks off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId(); // This isn't a view id.
        String share;
        // An item id of -1 means the item carries no position, so it goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, as set in onCreateContextMenu, and the item id carries
        // the track position.
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                // On API 23 and newer the app needs write-settings access first. Without it, a
                // dialog leads to the system screen, and onActivityResult resumes with the saved
                // type and position.
                if (canWriteSettings()) {
                    startSetAudio(1, position);
                }
                else {
                    requestWriteSettings(1, position);
                }
                return true;

            case 2: // Notification sound
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    startSetAudio(2, position);
                }
                else {
                    requestWriteSettings(2, position);
                }
                return true;

            case 3: // Alarm sound
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    startSetAudio(3, position);
                }
                else {
                    requestWriteSettings(3, position);
                }
                return true;

            // The share text comes from describeTrack for the chosen row. Errors show a toast and
            // leave the switch, which still ends with true.
            case 4: // Share
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        share = describeTrack(selectedItem);
                        if (share.length() == 0) {
                            share = getString(R.string.listening_to, AppDefaults.getDefaultName(this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, share);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;

            case 6: { // Track info
                if (this.playlist == null) {
                    break;
                }
                AudioItem info = this.playlist.getItem(position);
                if (info != null) {
                    info.type.isLiveStream();
                    // The request is parked in pendingItem, and showDialog(3) starts the actual
                    // fetch from onPrepareDialog.
                    this.pendingItem = info;
                    showDialog(3);
                }
                return true;
            }

            case 11: { // Play now
                if (playlist == null) break;
                AudioItem playItem = playlist.getItem(position);
                if (playItem == null) break;
                // Only downloadable items that are not live streams can be played this way. The
                // others break out and the method returns true.
                if (!playItem.isDownloadable() || playItem.type.isLiveStream()) break;

                // Fresh request codes keep the play and load PendingIntents distinct from earlier
                // ones, since PendingIntents with equal intents and the same code would be reused.
                int id = IdGenerator.next();
                Playlist p = this.playlist;
                String title = playItem.title;
                Intent playIntent = new Intent(
                        "com.mivorio.dev455392.app972920.audio.action.PLAY", null,
                        this, AudioService.class);
                playIntent.putExtra(
                        "com.mivorio.dev455392.app972920.extra.TRACK_INDEX",
                        position);
                playIntent.putExtra(
                        "com.mivorio.dev455392.app972920.extra.PLAYER_TYPE",
                        0);
                if (p != null) {
                    playIntent.putExtra(
                            "com.mivorio.dev455392.app972920.extra.PLAYLIST_ID",
                            p.id);
                }
                playIntent.putExtra(
                        "com.mivorio.dev455392.app972920.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio532035_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra(
                            "com.mivorio.dev455392.app972920.extra.TITLE",
                            title);
                }

                // The service gets a PendingIntent that reloads the saved list from the same JSON
                // file, in case it must rebuild the playlist.
                Intent loadIntent =
                        Audio532035_PlaylistManager.createLoadIntent(
                                this,
                                "Audio532035_playlist.json");
                int loadIntentId = IdGenerator.next();
                PendingIntent pi = PendingIntent.getService(this, loadIntentId, loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYLIST_LOAD_INTENT", pi);

                PendingIntent playPi = PendingIntent.getService(this, id, playIntent, 0);
                if (playPi != null) {
                    // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                    // intent with the autoplay flag and the play PendingIntent goes to the cache
                    // service.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(playItem.uri, false, true, playPi);
                    }
                    else {
                        Intent downloadIntent =
                                new Intent("com.mivorio.dev455392.app972920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(
                                "com.mivorio.dev455392.app972920.extra.FROM_URI",
                                playItem.uri);
                        downloadIntent.putExtra(
                                "com.mivorio.dev455392.app972920.extra.AUTOPLAY", true);
                        downloadIntent.putExtra(
                                "com.mivorio.dev455392.app972920.extra.AUTOPLAY_INTENT", playPi);
                        startService(downloadIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 12: { // Download
                if (this.playlist == null) {
                    break;
                }
                AudioItem downloadItem = this.playlist.getItem(position);
                if (downloadItem == null) {
                    break;
                }
                // Downloads are refused for items that cannot be downloaded and for live streams.
                if (!downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(downloadItem.uri);
                }
                else {
                    Intent offlineIntent =
                            new Intent("com.mivorio.dev455392.app972920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    offlineIntent.putExtra(
                            "com.mivorio.dev455392.app972920.extra.FROM_URI",
                            downloadItem.uri);
                    offlineIntent.putExtra(
                            "com.mivorio.dev455392.app972920.extra.AUTOPLAY", false);
                    startService(offlineIntent);
                }
                return true;
            }

            case 13: { // Cancel download
                // Nothing happens without a list or a bound cache service, and the event still
                // counts as handled.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                    return true;
                }
                return true;
            }

            case 14:
            case 15: // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: { // Pause
                if (audioService != null && this.playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean playingPlaylist = this.playlist.isSameAs(p);
                    // Pausing acts only on the row that is the current track of the list the
                    // service is playing. Other rows are ignored.
                    if (playingPlaylist && this.playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setReloadPending(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            }

            case 17: { // Stop
                if (audioService != null && this.playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean playingPlaylist = this.playlist.isSameAs(p);
                    // The stop action has the same limit: only the current row of the playing list
                    // stops playback.
                    if (playingPlaylist && this.playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setReloadPending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            }

            case 18: { // Reset
                if (audioService != null && this.playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean playingPlaylist =
                            this.playlist.isSameAs(p) &&
                                this.playlist.isCurrentIndex(position);
                    boolean refresh;
                    // For the playing row the player seeks to 0 and the cached progress is reset.
                    // Another row only has its cached progress reset, which needs the cache
                    // service. The list redraws when anything was reset.
                    if (playingPlaylist) {
                        audioService.trackIndex = 0;
                        audioService.setReloadPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        refresh = true;
                    }
                    else {
                        refresh = false;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19: { // Delete
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // A bound cache service deletes the file directly. Otherwise a DELETE
                        // intent carries the URI to the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent offlineIntent =
                                    new Intent("com.mivorio.dev455392.app972920.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            offlineIntent.putExtra(
                                    "com.mivorio.dev455392.app972920.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(offlineIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the title with the album, artist and shoutcast parts that are present, separated by
     * commas, and adds a space and the URI for remote items. For example, title "T", album "A",
     * artist "R" and no shoutcast give "T (A, R)". Without a title, the URI alone is used. The
     * result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String shoutcast = item.shoutcast;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
            if (hasAlbum || hasArtist || hasShoutcast) {
                result = title + " (";
                if (hasAlbum) {
                    result += album;
                    if (hasArtist) {
                        result += ", " + artist;
                    }
                    if (hasShoutcast) {
                        result += ", " + shoutcast;
                    }
                }
                else if (hasArtist) {
                    result += artist;
                    if (hasShoutcast) {
                        result += ", " + shoutcast;
                    }
                }
                else if (hasShoutcast) {
                    result += shoutcast;
                }
                result += ")";
            }
            else {
                result = title;
            }
            if (item.isRemote()) {
                String location = item.uri;
                if (result.length() > 0) {
                    result += " ";
                }
                result += location;
            }
        }
        else if (item != null) {
            String location = item.uri;
            if (location != null && location.length() > 0) {
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    private void startSetAudio(int ringtoneType, int position) {
        // The request is remembered first, so the permission callbacks can finish it later.
        pendingRequestType = ringtoneType;
        pendingRequestIndex = position;
        int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the confirm dialog explains it first and asks again only on
            // OK. Otherwise the system prompt appears at once, with the sound type as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Note that we don't set pendingRequestType or
                                // pendingRequestIndex here, because they're
                                // still set to the correct values from before.
                                ActivityCompat.requestPermissions(
                                        Audio532035.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio532035.this.pendingRequestType);
                                break;
                            default:
                                // The user denied permission to continue setting
                                // audio as the device's sounds, so the process
                                // must be cancelled.
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }
        // The request types 1, 2 and 3 map to the ringtone, notification and alarm types of
        // RingtoneManager. Other values do nothing, and the pending request is cleared either way.
        switch (ringtoneType) {
            case 1:
                setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog calls the separate cancel listener.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        final DialogInterface.OnClickListener buttonListener = listener;
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Before API 23 apps may write settings without asking, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettings(int ringtoneType, int position) {
        // Ask the user to let the app modify the system settings
        // (i.e. change the ringtone).
        this.pendingRequestType = ringtoneType;
        this.pendingRequestIndex = position;
        DialogInterface.OnClickListener onPermissionRequestClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package. Request code 50
                        // is matched in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app972920"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onPermissionRequestClicked, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            // The result code is not used. The permission itself is checked again, and if it is
            // granted, startSetAudio goes on to the storage permission step.
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    startSetAudio(this.pendingRequestType, this.pendingRequestIndex);
                }
            }
            else {
                // The user denied permission to continue setting audio as the
                // device's sounds, so the process must be cancelled.
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[]permissions,
            int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed from startSetAudio. A grant sets the
        // sound for the saved position. The pending request is cleared for every code, including
        // ones passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony, so only a known phone type of
        // NONE blocks ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The menu item may not exist yet. In that case the wish is recorded, and onCreateOptionsMenu
     * shows the spinner once the item is created.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshInProgress = false;
        }
        else {
            this.refreshInProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static checker with the "material" argument.
        return Audio532035.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio532035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int background, int bodyText) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(bodyText);
    }

    /**
     * The active colour is the toolbar theme's text colour, or the swatch colour when one is
     * given. The inactive colour is derived from it. The buttons and labels get the active colour,
     * and the shuffle and repeat icons start inactive until their update methods retint them.
     */
    private void applyColors(final int color) {
        if (color == -1) {
            // No swatch color was given, so take it from the toolbar theme.
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarStyle));
            }
        }
        else {
            activeColor = color;
        }
        // If the toolbar theme cannot be resolved, the inactive colour stays equal to the active
        // one.
        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarStyle), activeColor);
        }
        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private void savePlaylistState() {
        if (this.layoutManager == null) {
            return;
        }
        // If no row is fully visible, the saved position is 0, which makes refreshAdapter scroll
        // to the top.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (this.playlist != null) {
                    // The list's playback state must be set, because its name is written here.
                    editor.putString("playerState", this.playlist.playbackState.name());
                    int index = this.playlist.getCurrentIndex();
                    editor.putInt("currentTrack", index);
                }
                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio532035_PlaylistManager.class);
        // The list itself travels through the manager's static holder, not through the intent, and
        // has to be set there before the service starts.
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME", "Audio532035_playlist.json");
        Audio532035_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call, because onStop clears the cached one.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When this list is playing, the seek bar follows the service. Otherwise the controls
            // show an idle state: seek bar disabled, both times 0:00, the no-track title and no
            // blinking.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet or the
                    // placeholder is. A title set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String timeStr = null;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeStr = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    int totalDuration = audioService.getDuration();
                    timeStr = null;
                    // A duration of -1 means unknown, and the total shows 0:00.
                    if (totalDuration != -1) {
                        timeStr = TimeFormatter.format(totalDuration);
                    }
                    else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek the player, and only while this list is
                                // playing. The time label follows the drag in every case.
                                if (fromUser && Audio532035.this.audioService != null) {
                                    if (Audio532035.this.isPlayingPlaylist()) {
                                        Audio532035.this.audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean showPauseButton) {
       // The pause button shows only when it is asked for and this list is playing. Otherwise the
       // play button shows, so exactly one of the two is visible whenever both exist.
       showPauseButton = showPauseButton && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the row as current and, when the service is known, hands it the list and sends PLAY
     * with the index. The track is looked up through the adapter, so nothing plays before the
     * adapter exists.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        boolean started = false;
        Intent playIntent = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setReloadPending(false);
                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                started = true;
            }
            if (started) {
                trackTitleView = null;
                // A new bind happens only when audioService is still set but the connection
                // reported a disconnect. Otherwise the controls refresh at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Works only after the time label has been cached by setCurrentTime, and it makes the label
     * visible again.
     */
    void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        // Play always gives the service this screen's list and its current index, or 0 without a
        // list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(
                        "com.mivorio.dev455392.app972920.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra(
                        "com.mivorio.dev455392.app972920.extra.PLAYER_TYPE",
                        0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // While this list plays, prev and next go to the service. Otherwise they only move
            // this list's current index and redraw the rows.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with
            // a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
