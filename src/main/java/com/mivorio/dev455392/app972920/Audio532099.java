/*
 * Runs a screen that lists audio tracks and drives their playback, downloads and track details.
 * Playback goes through a bound AudioService, and download state goes through a bound
 * AudioCacheService. Both services report back by local broadcast, and receivers redraw the player
 * controls and the list rows. The playlist is built from resource arrays, or loaded and expanded
 * by Audio532099_PlaylistManager, which passes lists both ways through a static slot. The
 * playlist, audioService and audioCacheService fields are shared by the receivers, the service
 * connections, the menus and a background cache sync task. onStart binds the services and
 * registers every receiver, and onStop releases them, so broadcasts reach this screen only while
 * it is started.
 */
package com.mivorio.dev455392.app972920;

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
import android.support.v4.content.ContextCompat;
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
 * The screen is its own click listener for the player buttons, and its own item click and context
 * menu listener for the PlaylistAdapter that shows the rows.
 */
public class Audio532099 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed dialogs. A track info request shows DIALOG_SHOW_PROGRESS first,
     * and onPrepareDialog starts the fetch there. When the fetch finishes, the progress dialog is
     * removed and DIALOG_SHOW_TRACK_INFO is shown from the saved trackInfo fields.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_SHOW_PROGRESS = 3;

    private static boolean defaultEnabled = true;

    /**
     * One checker is shared by every instance. isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Activity
    int defaultIconColor = -1;
    /**
     * Every receiver goes through this manager. onStart registers each receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so a start/stop cycle never
     * registers a receiver twice.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Services
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onStart and playTrack test it together with
     * serviceBound so that a second bind is not issued while the first connection is still coming
     * in. onStop unbinds if either flag is set.
     */
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;

    // Permissions
    private int pendingPermissionType = -1;
    /**
     * The action and row of a set-sound request that is waiting on a permission step; -1 means
     * nothing is waiting. The action uses the same codes as the context menu groups: 1 ringtone, 2
     * notification, 3 alarm. Every outcome of the permission dialogs, the settings screen and the
     * permission result resets both fields to -1.
     */
    private int pendingPermissionTrack = -1;

    // Options menu
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     * A disabled group falls through to a plain true return and does nothing.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Lists
    private Playlist playlist;
    private AudioCacheController pendingAction;
    /**
     * Null until playerConnection connects, and cleared again in onDestroy. Every use in this
     * class checks it for null first, or runs only after isPlayingThisPlaylist, which checks it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. hasCachedFile and the cache sync task treat null as "no cache
     * available" and skip their work.
     */
    private AudioCacheService audioCacheService;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Turns playback broadcasts into player UI changes. Every action is ignored while the service
     * holds another playlist or none, so playback of another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) return;
            if("com.mivorio.dev455392.app972920.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant. After the switch,
                // every handled state redraws the rows.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    // While a track prepares, the pause button already shows and the position is
                    // reset to 0:00. The title takes the service's now-playing text at once, not
                    // after the first position update.
                    case Preparing:
                        if(audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls the seek bar, so a broadcast that arrives after a restart
                        // looks it up again before resetting it.
                        if(seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A "no track" title is kept as it is, and any other title is blanked. The
                        // NOW_PLAYING_TEXT_CHANGED branch follows the same rule so that a stopped
                        // player shows no stale title.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads the duration, position and title from the
                        // service. It also restarts the one-second progressUpdater, which stops
                        // rescheduling itself once playback pauses.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the blinker flashes the current-time label. stopBlink
                        // makes the label visible again.
                        if(blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev455392.app972920.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which comes from
                    // getDuration, and TimeFormatter formats it for the label. A missing extra
                    // reads as 0 and shows 0:00.
                    int newSeekPosition = intent.getIntExtra("com.mivorio.dev455392.app972920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newSeekPosition);
                    setCurrentTimeText(TimeFormatter.format(newSeekPosition));
                }
            } else if("com.mivorio.dev455392.app972920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. A real text is blanked
                // when the service has stopped and the title is not already "no track", so a late
                // text from a stopped player does not bring back an old title.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if(audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if("com.mivorio.dev455392.app972920.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev455392.app972920.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place. Any other message replaces the
                // title, and statusText keeps it for saving.
                String errorString = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.ERROR_MESSAGE");
                if(errorString != null) {
                    setTrackTitleText(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is reconciled with the list; a changed entry redraws the rows.
            if("com.mivorio.dev455392.app972920.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev455392.app972920.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev455392.app972920.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs lists that the playlist manager has loaded or expanded, starts an expansion when
     * loading fails, and stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so "same" compares the service's
                // list with the previous list. No service gives false, a service without a list
                // gives true, a service holding the same list gives true, and a service holding
                // another list gives false.
                boolean syncWithService = true;
                if(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    syncWithService = false;
                }
                // The modes are read before the swap, so the new list takes the saved preferences.
                // They do not come from the file, and the fallbacks in these getters do not read
                // the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager gives its result through a static slot, not through the intent. A
                // null slot leaves the current list and the screen unchanged.
                Playlist newList = Audio532099_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist carries the service's current track and playback
                    // state over to the new list, and must run before refreshTrackList so that the
                    // adapter shows that position.
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    // A track info fetch that waited for the list goes on
                    if(pendingTrack != null && trackInfoTask == null) showDialog(DIALOG_SHOW_PROGRESS);
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves here. expandPlaylist asks the manager to save
                    // after expanding, so the EXPANDED branch below has no save.
                    savePlaylist();
                    if(syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused player makes the time label blink again after the list is replaced,
                    // the same as when the service connects.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) blinker.start();
                    }
                }
            } else if("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that fails for any reason falls back to a fresh expansion from the
                // resource arrays. Its result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncWithService = true;
                if(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    syncWithService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio532099_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    // A track info fetch that waited for the list goes on
                    if(pendingTrack != null && trackInfoTask == null) showDialog(DIALOG_SHOW_PROGRESS);
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops after every expansion result, including one that leaves the
                // slot empty, because expandPlaylist started it.
                hideRefreshProgress();
            } else if("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The status extra must be the name of a PlaylistStatus constant. Only a failed
                    // or cancelled expansion stops the spinner, because only expansion starts it here.
                    switch(PlaylistStatus.valueOf(statusString)) {
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // View references
    private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows, so onPrepareDialog can fill a recreated
     * dialog. onSaveInstanceState saves them under matching keys, and onCreate restores them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info helpers
    AudioItem pendingTrack;
    /**
     * While a fetch runs, trackInfoTask holds it. pendingTrack stays set until the result is
     * shown. A pendingTrack without a task means a fetch still has to start, for example after
     * recreation. The playlist receiver uses that case to open the progress dialog again.
     */
    MetadataTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the statistics request and shows empty
     * statistics. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // Playlist
    private boolean playlistExpandable;
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when needsRefreshAction
     * is false and the item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner that was asked for while refreshItem was still null. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Only expandable playlists set this flag. It decides whether the options menu keeps the
     * refresh item.
     */
    private boolean needsRefreshAction;
    /**
     * True from showing the track info dialog until OK or cancel. onPrepareDialog fills the dialog
     * only while it is true, and it is saved so that a recreated screen reopens the dialog.
     */
    boolean showingTrackInfo;

    // Player controls
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the setters. onStop nulls trackTitleView and seekBar, so
     * the first use after a restart looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused, so a quick run of shuffle or repeat toggles replaces the text on screen
     * instead of queueing a toast for each tap.
     */
    private Toast toast = null;

    // Indicator colors
    private int activeTint = -536870913;
    /**
     * Both tints start at the same value. applyToolbarTint replaces them from the toolbar theme or
     * swatch. The shuffle and repeat icons use activeTint when the mode is on and inactiveTint
     * when it is off.
     */
    private int inactiveTint = -536870913;

    /**
     * Builds the share text for a track. Title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A remote item adds a space and its uri. An item with no title uses its uri
     * alone. The result is always wrapped in the listening_to string, even when details is empty.
     */
    private String describeTrack(AudioItem item) {
        String details = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear) {
                    // Start with the title
                    String text = title + " (";
                    if(hasArtist) {
                        // Artist (and possibly album and year)
                        text += artist;
                        if(hasAlbum) text += (", " + album);
                        if(hasYear) text += (", " + year);
                    } else if(hasAlbum) {
                        // Album (and possibly year)
                        text += album;
                        if(hasYear) text += (", " + year);
                    } else {
                        // Year
                        if(hasYear) text += year;
                    }
                    title = text + ")";
                }
                // Add the url
                if(item.isRemote()) {
                    // The title is never empty in this branch, so a space always separates it from
                    // the uri.
                    details = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    details = title;
                }
            } else {
                // No title, use the url if there is one
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    details = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, details);
    }

    /**
     * Continues a set-sound request at the storage permission step. With permission granted, it
     * sets the sound at once and clears the pending fields. Otherwise it requests the permission
     * with the action code as the request code. onRequestPermissionsResult then maps 1, 2 or 3
     * back to a sound type and uses the stored track.
     */
    private void checkStoragePermissionAndSet(final int sourceAction, final int trackIndex) {
        pendingPermissionType = sourceAction;
        pendingPermissionTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request permission
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission then request if the user wants to allow the permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored action (1, 2 or 3), which
                                        // onRequestPermissionsResult turns back into a sound type.
                                        ActivityCompat.requestPermissions(Audio532099.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed. Just request permission.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, sourceAction);
            }
        } else {
            // We already have permission
            switch(sourceAction) {
                // The same 1/2/3 mapping appears in onRequestPermissionsResult. A new sound type
                // must be added to both switches and to the context menu.
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, accepting it only within the
     * given age in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithin(long maxAgeInMs) {
        Intent loadIntent = new Intent("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.action.LOAD", null, this, Audio532099_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME", "Audio532099_playlist.json");
        loadIntent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(loadIntent);
    }

    /**
     * Shows track info for a live stream. The task fields are cleared first, so the playlist
     * receiver does not reopen the progress dialog. The work is posted to uiHandler because the
     * helpers may call this from a background thread.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrack = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove the progress dialog
                    removeDialog(DIALOG_SHOW_PROGRESS);

                    // Create the fields to show
                    String shoutcast;
                    // Empty statistics are found by comparing references with
                    // ListenerStats.empty(), so only that exact instance counts as no data.
                    if(stats != null && stats != ListenerStats.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A stream song title goes after a blank line, so "Radio" with song "Tune"
                        // shows as "Radio", an empty line, then "Tune".
                        if(stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics text has five lines joined by the platform line
                        // separator: online or offline, current and unique listeners, peak,
                        // maximum, and bitrate. Any non-zero online value counts as online.
                        shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live streams have no artist, album or year, so the empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps of the track info flow, as the track info helpers call them

    static void showTrackInfo(Audio532099 activity, AudioItem item, ListenerStats stats) {
        activity.showTrackInfo(item, stats);
    }

    /**
     * Clearing both fields ends a lookup, so neither the playlist receiver nor a recreated screen
     * starts the progress dialog for it again.
     */
    static void clearTrackInfoLoading(Audio532099 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
    }

    static void stopBlink(Audio532099 activity) {
        activity.stopBlink();
    }

    static void refreshTrackInfoView(Audio532099 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Gives the name shown in set-sound error toasts. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A null uri counts as not new, so a live stream with no uri goes straight to empty
     * statistics.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Expands the refresh item's action view at once when the menu exists. Otherwise it sets
     * refreshInProgress, so onCreateOptionsMenu shows the spinner once the item is there.
     */
    private void showRefreshProgress() {
        boolean progressPending = true;
        if(refreshItem != null) {
            progressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshInProgress = progressPending;
    }

    /**
     * Clears the pending flag too, so a menu created later does not show a spinner that has
     * already finished.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * One click listener handles both buttons and tells them apart by the which value. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okCancelListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the user to allow system settings changes before a sound can be set. OK opens the
     * settings screen with request code 50, and onActivityResult continues from there. Cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettingsAndSet(final int sourceAction, final int trackIndex) {
        pendingPermissionType = sourceAction;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings entry for this app alone
                                // instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app972920"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The service maps a track's key to its cached file, and the file must exist on disk. An
     * unbound service or an empty key gives false.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Keeps the loaded playlist in line with the playlist held by the audio service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a new list is given. When the service
        // holds no list, the new list is simply handed over.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // The comparison state is reset before each matches call, so earlier comparisons
                // do not affect this one.
                Playlist.resetComparison();
                if(!servicePlaylist.matches(playlist)) {
                    // When the service plays some other list, the new list keeps its own index and
                    // state and the method returns before the service is touched.
                    if(!servicePlaylist.isSameAs(newPlaylist)) return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if it points at the item the service is
                    // playing. Otherwise the item is looked up in the new list, first by item and
                    // then by uri, because a reloaded list holds new objects.
                    if(trackIndex == -1 || !AudioItem.itemsMatch(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that could not be found (-1) leaves the new list's own current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * ask the system.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid row, not a live stream,
     * and a phone for ringtones. Each failure shows a toast and stops. The work itself goes to
     * SetRingtoneService, which reports through SetRingtoneReceiver. A row of -1 from a cleared
     * request gets the could-not-get-item toast.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Any state other than mounted, such as read-only or removed, stops here.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if(item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // A device without a TelephonyManager counts as having a phone, so only a reported
        // PHONE_TYPE_NONE blocks ringtones.
        if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev455392.app972920.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev455392.app972920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev455392.app972920.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setCurrentTimeText(String currentTime) {
        if(currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(String totalTime) {
        if(totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and checked against
     * "no track" by the broadcast handlers and refreshPlaybackUi.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;
        if(trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if(trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller reports playing
     * and the service holds this playlist, so playback of another list still shows Play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = true;
        if(isPlaying && isPlayingThisPlaylist()) showPlay = false;
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) {
            if(showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks only that the service holds the same list, not whether it is playing, so it is also
     * true while paused or stopped on this list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on every call. Without a service holding this list, the controls
     * go to an idle "no track" state. Otherwise duration, position and title are read from the
     * service, and a position or duration of -1 shows as 0:00.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title set by a broadcast or an error is kept. It is replaced only when the
                    // title view was dropped (after onStop or playTrack) or shows nothing or "no
                    // track".
                    if(trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if(currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if(totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Removing any queued updater before posting keeps a single one-second update
                    // chain, even when this method runs many times in a row.
                    seekBar.removeCallbacks(progressUpdater);
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. Touch moves seek the service only
                // while it holds this list, but the label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only seek and update the time on a user change
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the blinker and
     * shows the label, because the blinker may have stopped while the label was hidden.
     */
    private void stopBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its list. It restarts the cache sync
     * and scrolls back to the row saved under "listIndex". Then it starts an auto-play track if
     * one is pending and the service is stopped, or paused on another list. autoPlayTrack is used
     * once, and set to -1 even when nothing plays.
     */
    private void refreshTrackList() {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio532099));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // With no list or no service yet, the auto-play request stays pending. playerConnection
        // acts on it once the service connects.
        if(playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if(!autoPlayOnLoad) return;
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            // If the service is still loading or it paused while on a different playlist, play now
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                playTrack(0);
            }
        }
        autoPlayOnLoad = false;
    }

    /**
     * Makes the row current, hands this list to the service and starts playback of that index. The
     * title view is dropped so the next refresh takes the new track's text. If the service is not
     * bound yet, it binds, and the UI refresh waits for the connection.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) playlist.setCurrentIndex(trackIndex);
        // The item comes from the adapter, so a list shown before refreshTrackList has created an
        // adapter cannot be played and nothing happens.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setReloadPending(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            trackTitleView = null;
            if(!serviceBound) {
                serviceBindPending = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reads REPEAT_MODE, which defaults to OFF, from the shared preferences. The stored text must
     * name a RepeatMode constant. The fallbacks to the playlist, then the service, then OFF, run
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Puts an empty shell list with the name and current modes in the manager's static slot, then
     * asks the manager to fill it from the four resource arrays and save it as JSON. The result
     * comes back as PLAYLIST_EXPANDED, or ERROR with an expanding status, and either one stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532099_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio532099/playlist_972920_455392_532099";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio532099_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532099_track_files);
        expandIntent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532099_track_titles);
        expandIntent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532099_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532099_track_types);
        expandIntent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME", "Audio532099_playlist.json");
        expandIntent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, along with the list's
     * playback state and current index. It uses commit, so the write finishes before onPause
     * returns.
     */
    private void savePlaybackPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The save intent carries only the filename, so the list must be placed in the static slot
     * before the service starts.
     */
    private void savePlaylist() {

        // Use the service to asynchronously save the playlist
        Intent saveIntent = new Intent("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.action.SAVE", null, this, Audio532099_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME", "Audio532099_playlist.json");
        Audio532099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shuffle and repeat preferences live in this named file. The scroll position and player state
     * use the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app972920.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Updates the position once a second and posts itself again only while the service is playing,
     * so the chain ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    // Update every second if the track is playing
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions are ignored. RecyclerView reports -1 (NO_POSITION) for a row that is no
     * longer bound.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If the
     * permission is now granted, a pending request goes on to the storage permission step.
     * Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and starts its current index, or index 0 without a list.
     * Previous and next go to the service only while it holds this list. Otherwise they move only
     * this list's current index and redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if(viewId == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it back to
                // sequential.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected, and its item id carries
     * the row position. The track info entry appears only for a real item, and the ringtone entry
     * only on devices with a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneEnabled) {
            boolean hasPhone = hasPhoneService();
            if(hasPhone) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if(notificationEnabled) menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Reads the row from the item id and the action from the group id. Groups 1 to 3 set a sound
     * after the settings and storage permission steps. Group 4 shares, 6 shows track info, 11 and
     * 12 download, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop or restart, and 19
     * deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex == -1) return super.onContextItemSelected(item);
        Intent startIntent;
        int groupId = item.getGroupId();
        switch(groupId) {
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermissionAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermissionAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermissionAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if(shareEnabled) {
                    // The share text comes from describeTrack. A missing list or item shows a
                    // toast instead of sending anything.
                    int errorMessage = 0;
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String details = describeTrack(selectedItem);
                            if(details.length() == 0)
                                details = getString(R.string.listening_to, AppDefaults.getDefaultName(this, defaultIconColor));
                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, details);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                            startIntent = null;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                        startIntent = null;
                    }
                    if(startIntent != null) {
                        startActivity(startIntent);
                        return true;
                    } else if(errorMessage != 0) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrack = selectedItem;
                        // Showing the progress dialog makes onPrepareDialog start the lookup for
                        // pendingTrack.
                        showDialog(DIALOG_SHOW_PROGRESS);
                    }
                }
                return true;
            case 11:
                // Download the track and play it when it is ready
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Two separate request codes keep the play and load PendingIntents apart.
                        // PendingIntents with the same request code and an equal intent would
                        // share one token.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev455392.app972920.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYLIST_MANAGER_PREFIX", Audio532099_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev455392.app972920.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that loads the saved list, so a
                        // play that fires after the download can reload the list the track belongs
                        // to.
                        Intent loadIntent = Audio532099_PlaylistManager.createLoadIntent(this, "Audio532099_playlist.json");
                        playIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly. Otherwise the same
                        // request goes to the service through a start intent.
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app972920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Download the track
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev455392.app972920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if(selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the list the service
            // holds. Any other row is consumed without effect.
            case 16:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setReloadPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setReloadPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Restart the track from the beginning
                if(audioService != null && playlist != null) {
                    // Only the current track of the playing list is rewound in the player. Any
                    // other row, or a playlist the service does not hold, only has its saved cache
                    // progress set to 0. The rows are redrawn when anything changed.
                    boolean changed = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setReloadPending(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Delete the downloaded track
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if(selectedItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev455392.app972920.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only when a set-sound or share group is disabled by its flag.
        return true;
    }

    /**
     * Sets the mode on this screen's list and on the service's list, then saves it and updates the
     * icon. The service's list is shuffled separately only when it is not identical to this list,
     * so a list both sides share is shuffled once.
     */
    private void applyShuffleMode(Playlist.ShuffleMode sMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = sMode;
            if(sMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = sMode;
            if(sMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isIdenticalTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(sMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", sMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * SHUFFLE keeps the current drawable and changes only the tint. The other modes also reset the
     * drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            int tint;
            switch(sMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is set on the service and on this list, and saved under REPEAT_MODE so
     * getRepeatMode and the menu checks read it back.
     */
    private void applyRepeatMode(Playlist.RepeatMode rMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(rMode);
        }
        if(playlist != null) {
            playlist.repeatMode = rMode;
        }
        updateRepeatIcon(rMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", rMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, and the other modes show the plain repeat drawable.
     * The tint marks whether repeat is on.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            int tint;
            switch(rMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order matters here. The controls are inflated before any button lookup, and the recycler and
     * layout manager exist before refreshTrackList runs. Saved state is restored before the
     * playlist path is chosen, because maxAge depends on whether a track info dialog is coming
     * back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio532099_activity_title);

        // Music controls
        ViewStub musicControls = findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so the lookups for music_controls and the
            // buttons find the inflated views.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) repeatButton.setOnClickListener(this);

        // Recycler View
        recyclerView = findViewById(R.id.recycler);
        // The adapter's size is taken as fixed, so item changes do not relayout the recycler's own
        // bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set default color
        if(defaultIconColor == -1) defaultIconColor = AppDefaults.getDefaultColor(this);

        // Restore or process settings
        boolean restoringTrackInfo;
        // A track info fetch that was running when the screen was destroyed comes back as
        // pendingTrack. It counts as restoring track info, even if its dialog was not open yet.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Handle intent
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a row to play once the list and service are ready; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // Has the loading service already been started and is it running
        boolean currentlyExpanding = Audio532099_PlaylistManager.isExpanding(
                this);
        // An expansion already running is left alone. Its broadcast fills the list, and only the
        // spinner is shown. Otherwise an expandable list is loaded from its saved copy, and a
        // fixed one is built from the resource arrays at once.
        if(!currentlyExpanding) {
            // Check to see if the playlist can be loaded or expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532099_track_types, R.array.Audio532099_track_files);
            if(playlistExpandable) {
                needsRefreshAction = true;
                long maxAge = 0;
                // A normal start accepts a saved list up to one day old: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. A start that restores a track info dialog passes 0 instead.
                if(!showingTrackInfo && !restoringTrackInfo) maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylistWithin(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio532099/playlist_972920_455392_532099";
                builder = builder.addTracks(this,
                        R.array.Audio532099_track_files,
                        R.array.Audio532099_track_titles,
                        R.array.Audio532099_track_descriptions,
                        R.array.Audio532099_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            if(savedInstanceState == null) {
                // This is the first time the activity starts
                // Check to see if the playlist can be loaded or expanded
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532099_track_types, R.array.Audio532099_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if(Audio532099_PlaylistManager.isLoadingOrExpanding(this)) showRefreshProgress();
        }

        // Set volume control UI to use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertisements
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        // Basic rotation detection
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the default colors
        applyToolbarTint(-1);
    }

    /**
     * A color of -1 means "take it from the toolbar theme". A theme id of 0 keeps the current
     * activeTint. inactiveTint starts equal to activeTint and is derived from it when a theme
     * exists. Play, pause, previous, next and the time labels take the active color. Shuffle and
     * repeat start with the inactive one.
     */
    private void applyToolbarTint(int toolbarTextColor) {
        if(toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
                activeTint = toolbarTextColor;
            }
        } else {
            activeTint = toolbarTextColor;
        }
        inactiveTint = activeTint;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarThemeId), activeTint);
        }
        ImageView buttonView = findViewById(R.id.play);
        if(buttonView != null) buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        buttonView = findViewById(R.id.pause);
        if(buttonView != null) buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if(textView != null) textView.setTextColor(activeTint);
        textView = findViewById(R.id.time_current);
        if(textView != null) textView.setTextColor(activeTint);
        buttonView = findViewById(R.id.prev);
        if(buttonView != null) buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        buttonView = findViewById(R.id.next);
        if(buttonView != null) buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        buttonView = findViewById(R.id.indicator_shuffle);
        if(buttonView != null) buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        buttonView = findViewById(R.id.indicator_repeat);
        if(buttonView != null) buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if(textView != null) textView.setTextColor(activeTint);
    }

    /**
     * The platform creates each managed dialog once and reuses it, so content goes in
     * onPrepareDialog. removeDialog throws the progress dialog away, so the next show builds it
     * again. OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Make track info view
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Prepare the dialog builder
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_SHOW_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and drops the request. If no task has
                // started yet, the dialog closes and pendingTrack stays set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_SHOW_PROGRESS);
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

    /**
     * The share item is kept as an always-visible icon only when sharing is enabled. The refresh
     * item stays only for expandable lists, and a spinner asked for before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needsRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if(refreshInProgress) showRefreshProgress();
        } else {
            refreshItem = null;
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
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The refresh item saves the scroll position and player state before expanding, so
     * refreshTrackList can scroll back to them. The shuffle items leave selectionHandled false, so
     * the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                selectionHandled = true;
                break;
            case R.id.refresh:
                // Make sure the playlist and current track position are saved
                savePlaybackPosition();
                // Expand the playlist asynchronously
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                selectionHandled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                } else {
                    selectionHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                } else {
                    selectionHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                } else {
                    selectionHandled = false;
                }
                break;
            case R.id.share:
                String details = "";
                // The share text uses the service's now-playing text when the service has a track.
                // It adds the uri for remote items and ignores a "no track" text. Without a track,
                // it describes this list's current item. An empty result falls back to the app's
                // default name.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        details = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if(currentTrack != null && currentTrack.isRemote()) {
                        if(details.length() > 0) details += " ";
                        details += currentTrack.uri;
                    }
                } else {
                    if(playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem playItem = playlist.getCurrentItem();
                            details = describeTrack(playItem);
                        }
                    }
                }
                if(details.length() == 0) details = getString(R.string.listening_to, AppDefaults.getDefaultName(this, defaultIconColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, details);
                startActivity(sendIntent);
                selectionHandled = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selectionHandled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selectionHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                selectionHandled = true;
                break;
            default:
                selectionHandled = false;
                break;
        }
        if(!selectionHandled) {
            if(!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved on every pause, so refreshTrackList can scroll back after the
        // screen returns or is recreated.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * For the progress dialog, starts the lookup for pendingTrack. A live stream fetches listener
     * statistics, unless its uri is lastBadHtml. An asset reads its file descriptor, and any other
     * track reads stream metadata. Without a pending track, the dialog is removed. For the info
     * dialog, fills or hides each section from the saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_SHOW_PROGRESS: {
                final AudioItem trackItem = pendingTrack;
                if(trackItem != null) {
                    if(trackItem.type.isLiveStream()) {
                        // Live streams show the listener statistics
                        if(isNewHtml(trackItem.uri)) {
                            pendingTrack = trackItem;
                            StatsTask statsTask = new StatsTask(new TrackLookupListener(this, trackItem));
                            trackInfoTask = statsTask;
                            statsTask.execute(trackItem.uri);
                            return;
                        }
                        showTrackInfo(trackItem, ListenerStats.empty());
                        return;
                    }
                    pendingTrack = trackItem;
                    // The callback runs off the UI thread, so it clears the task fields at once
                    // and posts the dialog change to uiHandler. A missing metadata title falls
                    // back to the item's own title.
                    final ResultCallback infoCallback = new ResultCallback() {
                        @Override
                        public void onResult(final TrackInfo metadata) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if(uiHandler == null) return;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_SHOW_PROGRESS);

                                    // Update the fields to show
                                    String title = metadata != null ? metadata.getTitle() : null;
                                    trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;

                                    // Show the track info dialog
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    };
                    if(trackItem.isAsset()) {
                        // The folder comes with the playlist. A recreated page is still loading
                        // it, and shows this dialog again once it is there.
                        if(playlist == null) return;
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String assetPath = playlist.folder;
                            // An empty or null folder uses the uri as it is. Otherwise folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3" in the assets.
                            String path = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if(uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, ListenerStats.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                    trackInfoTask = streamTask;
                    streamTask.execute(trackItem.uri);
                    return;
                }
                if(uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_SHOW_PROGRESS);
                        }
                    });
                }
                break;
            }
            case DIALOG_SHOW_TRACK_INFO:
                // Each section below shows its heading, divider line and text only when its field
                // is non-empty, and hides all three when it is empty.
                if(showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set the artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    // Set the album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if(albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumLine != null) albumLine.setVisibility(View.GONE);
                        if(albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    // Set the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if(yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearLine != null) yearLine.setVisibility(View.GONE);
                        if(yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    // Set the shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    // Set the description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Restore scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleMenu.findItem(menuItemId);
                if(menuItem != null) menuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if(menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the action codes used by checkStoragePermissionAndSet. A grant
     * continues with the stored track. The pending fields are reset after every result, whether
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If the request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, try to set the ringtone now
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, try to set the notification now
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, try to set the alarm now
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the screen returns from the background, an expandable list is refreshed. It is expanded
     * again if the last status was EXPANDED, or reloaded if a saved copy is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Things that should be done when returning from the background
            AdHelper.resume();

            // Expand the playlist again, or load the saved one if it is recent enough
            PlaylistStatus status = Audio532099_PlaylistManager.
                    getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylistWithin(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. The dialog's scroll position is read from
     * the live view only while the dialog is showing. Otherwise the last stored value stays in the
     * field but is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current state
        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start unless a binding is already live or pending. It
     * binds the cache service on every start, registers the receivers and brings the controls up
     * to date. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the player type because it may have been stored earlier
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if(!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev455392.app972920.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache binding has no guard. It is matched by the unbind in every onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Listen for service messages
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app972920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        if(audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Set the current position and now playing text
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved only when the manager is not already saving or expanding, so
        // a running job is not overlapped.
        if (playlistExpandable && !Audio532099_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync task stops its loop at the next row, so it does not keep reading the
        // list while the screen is stopped.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            // A binding still pending is let go too, so the next onStart binds again.
            serviceBindPending = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are dropped so the first use after a restart looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and its pending flag. onRestart can start a new one.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {

        // Set the toolbar background
        if(backColor != -1) {
            toolbarColor = backColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if(musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        // Tint the toolbar icons
        applyToolbarTint(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532099_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Handles play and all other service requests
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection is made
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service exposes itself through the binder's reference field. The cast assumes
            // that the service bound here is an AudioService.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            boolean isSamePlaylist = isPlayingThisPlaylist();
            if(audioService != null && isSamePlaylist &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if(blinker != null) blinker.start();
            }
            if(playlist != null && audioService != null) {
                // If the service has no playlist yet, give it ours; if it holds the
                // same playlist, use the service's copy
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, takes this screen's list. If it
                // already holds the same list, the screen adopts the service's object, so both
                // work on one list and index.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setReloadPending(false);
                } else if(playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setReloadPending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // Start the track selected by an auto-play request
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Switches the service to the shared cache file, merges this playlist's own cache file into
     * it, then reconciles the rows. When loading completes, the LOADED broadcast starts another
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio532099_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingAction = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. stopBlink shows the label
     * again when blinking ends.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private int toolbarColor;
    private String statusText;
    /**
     * The handler is created with the activity, on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler uiHandler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Reconciles the list's cache entries again; a sync still running is cancelled first.
     */
    private void startCacheSync() {
        if(cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Runs the cache reconciliation off the UI thread, reading the owner's fields directly. The
     * loop checks isCancelled on every row so that a newer sync can replace it. The result tells
     * onPostExecute whether any row changed and must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio532099 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if(owner.playlist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, the empty item matches no row, so no
                    // row is treated as current.
                    AudioItem playingItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(playingItem);
                            if(owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned item keeps its pinned flag and is only unmarked as
                                // downloaded when caching is off or its file is gone. An unpinned
                                // DOWNLOADED item is marked again when the file exists, and reset
                                // to NONE when it does not.
                                if(cacheItem.pinned) {
                                    // Pinned items whose file is missing are no longer downloaded
                                    if(!(cachingEnabled && owner.hasCachedFile(uri))) {
                                        owner.audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cachingEnabled && owner.hasCachedFile(uri)) {
                                        owner.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Start queued downloads
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED downloadable items that are not
                                // live streams start downloading. Any PLAYING or STREAMING mark on
                                // a row that is not the current track is reset to STOPPED.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // Clear playing states of tracks that are not playing
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Mark the current track as streaming, playing or paused
                            if(isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state. Playing tracks are marked STREAMING or PLAYING,
                                    // and paused ones PAUSED.
                                    if(!owner.audioService.isPaused()) continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded and pinned file checks run.
                    // Play-state marks are left as they are because there is no player to compare
                    // them with.
                    int count = owner.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            String link = item.uri;
                            if(owner.audioCacheService.hasItem(link)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(link);
                                if(cacheItem.pinned) {
                                    if(cachingEnabled && owner.hasCachedFile(link)) continue;
                                    owner.audioCacheService.markDownloaded(link, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if(cachingEnabled && owner.hasCachedFile(link)) {
                                        owner.audioCacheService.markDownloaded(link, true);
                                    } else {
                                        owner.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled sync never redraws, so an older sync cannot repaint rows after a newer
            // one has started.
            if(!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
