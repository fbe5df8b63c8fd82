/*
 * Shows one audio playlist as a list with a player bar, and drives playback by binding to
 * AudioService and sending it intents. The playlist is either built at once from resource arrays
 * or loaded and expanded by Audio532067_PlaylistManager, which reports back through local
 * broadcasts. Four receivers, registered in onStart and unregistered in onStop, keep the list,
 * seek bar, times and title in step with the playback service, the cache service and the playlist
 * manager. A separately bound AudioCacheService holds per-track cache states, and CacheSyncTask
 * reconciles them on a background thread after each list refresh or cache load. Shuffle and repeat
 * modes persist in shared preferences and are copied into both the activity's playlist and the
 * service's playlist, while context-menu actions set tracks as ringtones through a two-step
 * permission flow, share them, or open a track-info dialog filled by asynchronous lookups.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for the player buttons and as the row-click and context-menu listener
 * that refreshList hands to PlaylistAdapter, so row taps and long-presses come straight back to
 * this activity.
 */
public class Audio532067 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker(); // Used to check if parent class/activity is reachable
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch gives a primary colour other than
     * -1; it becomes the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle. It is saved across recreation, and several
     * handlers compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every use
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set to true before bindService returns, so a second onStart does not bind twice. Cleared by
     * onServiceDisconnected and by onStop after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Pending set-as request kept across the permission dialogs and the system settings screen.
     * The values 1, 2 and 3 mean ringtone, notification and alarm, matching the context-menu group
     * ids and the permission request codes; -1 means no request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track that the pending set-as request applies to, or -1 when none.
     */
    private int permissionRequestTrack = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before it starts a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController cacheController;

    /**
     * Stays -1 until onCreate fills it from AppDefaults. The share actions pass it to
     * getDefaultName for the fallback text.
     */
    int appColor = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quickly toggling shuffle or repeat replaces the shown text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint, replaced by applyToolbarTheme. It colours the player controls and the shuffle
     * and repeat indicators while their mode is on.
     */
    private int activeTint = -536870913;
    /**
     * Tint for indicators whose mode is off. applyToolbarTheme derives it from activeTint.
     */
    private int inactiveTint = -536870913;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet. It stops onStart and
     * playTrack from binding again, and it lets onStop unbind even before the connection arrives.
     */
    private boolean bindRequested = false;

    /**
     * These flags are all true here. Each one gates both adding its context-menu entry and
     * handling that entry in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareItemEnabled = true;
    /**
     * Current phase of the blinking time label; the blinker runnable flips it on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so lookup callbacks that post
     * through it run their UI work on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
     * refreshList consumes it once, whichever first finds both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback from track 0 when no index was given. onCreate resets it to false, and it
     * is consumed in the same places as autoPlayTrack.
     */
    private boolean autoPlayPending;

    // Saved instance members
    private boolean retainingInstance;

    // Playlist members
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the track arrays must be expanded by the playlist manager. It decides whether
     * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when an expansion starts before the options menu exists, so that onCreateOptionsMenu can
     * show the progress spinner later. It is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Refresh menu entry whose action view is expanded as a progress spinner while an expansion
     * runs.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar so
     * they are found again in a new layout, and playTrack also clears trackTitleView.
     */
    private TextView trackTitleView = null;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;

    /**
     * True only when the bound service's playlist is the same as this screen's. The receivers and
     * controls use it to ignore playback that belongs to another playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of the two buttons. Pause is shown only when playing is true and the
     * service is playing this playlist; otherwise Play is shown, even while another playlist
     * plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True while the track-info dialog (id 2) is up. It is saved across recreation and cleared by
     * that dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * These fields hold the content for the track-info dialog. showTrackInfo or the ID3 callback
     * fills them, onCreate restores them, and onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState saves it, and onPrepareDialog
     * reapplies it.
     */
    int trackInfoScrollY;
    /**
     * The lookup that the progress dialog (id 3) is waiting on, or null. The progress dialog's
     * cancel handler and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Track whose info was requested. It is saved as a parcelable, so after recreation the
     * receivers can show the progress dialog again and restart the lookup.
     */
    AudioItem pendingItem;

    /**
     * Uri of the last live stream whose stats lookup failed. It is written in the lookup error
     * callback and read when the progress dialog is prepared; volatile makes the write visible
     * across threads.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null url that differs from the last stream whose stats failed. A null url
     * yields false.
     */
    private boolean isNewBadHtml(String url) {
        // Example: with lastBadHtml "s1", the url "s1" yields false and the stats lookup is
        // skipped, while "s2" yields true.
        boolean isNewUrl = false;
        if (url != null) {
            boolean sameAsBefore = url.equals(lastBadHtml);
            if (!sameAsBefore) {
                isNewUrl = true;
            }
        }
        return isNewUrl;
    }

    /**
     * Polls the service once a second. It reposts itself only while the service is playing, so
     * pausing stops it, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    // SeekBar clamps a progress below its minimum, so -1 shows as an empty bar.
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the view up on first use and does nothing when the layout has no such view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Stops the blinker and forces the time label visible; it is used for the Preparing, Playing
     * and Stopped states. When the time view has not been looked up yet, the blinker is left as it
     * is.
     */
    void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the paused-state blink, in which each blinker tick toggles the time label's
     * visibility.
     */
    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Clears both the bar and the label, looking the bar up first if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the view up on first use and does nothing when the layout has no such view.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons with no_track
     * still see the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * From Android 6.0 on, writing system settings needs a user grant that
     * Settings.System.canWrite reports. Before that the manifest permission suffices, so the
     * method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as capable. The result gates the ringtone entry.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * CacheSyncTask calls this with a track uri, and the cache service maps it to a local path. It
     * returns false when the cache service is unbound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * First step of set-as when settings writes are not granted. It records the request, and OK
     * opens the system screen for this package with request code 50, which onActivityResult picks
     * up to continue. Cancel, the negative button and back all drop the pending request.
     */
    private void requestWriteSettings(final int requestCode, int track) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app972920"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * Second step of set-as: storage access. When storage is not granted, the user is either shown
     * a rationale first or asked directly, with the type as request code so that
     * onRequestPermissionsResult can map 1, 2 or 3 back. When storage is already granted, the
     * action runs at once; for example, type 2 with track 5 calls setAudioAs(5,
     * TYPE_NOTIFICATION).
     */
    private void requestSetAs(int type, int track) {
        permissionRequestCode = type;
        permissionRequestTrack = track;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still equals type here, so the
                                        // result arrives with request code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(
                                                Audio532067.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // An unknown type does nothing, but the pending request is still cleared below.
            switch (type) {
                case 1:
                    setAudioAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument.
     */
    private void showConfirmDialog(
            String title,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog box = builder.create();
        box.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen opened by requestWriteSettings. If the grant is now
        // present and a request is still pending, the flow moves on to the storage step; otherwise
        // the pending request is dropped. super is always called.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                        requestSetAs(permissionRequestCode, permissionRequestTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestSetAs and map to ringtone, notification and alarm. An
        // empty grantResults array, as from an interrupted request, performs no action. The
        // pending request is cleared in every case, including codes passed to super.
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Broadcast Receiver for media playback events
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app972920.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // The pause button and a zeroed position appear at once, before playback
                    // actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current time blinks until the next Playing, Preparing
                        // or Stopped state.
                        blinkCurrentTime();
                        break;
                    case Playing:
                        // We may have skipped to the next track, so refresh...
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // The title is blanked unless it already shows the no-track text, so that
                        // text survives a stop.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so they reflect the new state of the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app972920.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast, so the bar follows seeks made
                    // elsewhere.
                    int position = intent.getIntExtra("com.mivorio.dev455392.app972920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev455392.app972920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message. A non-empty text that arrives after
                // a stop is blanked, unless the title already shows the no-track message. Example:
                // a stopped service announcing a title while the title view shows "Song" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev455392.app972920.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev455392.app972920.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves the title as it is.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Broadcast Receiver for audio cache events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is reconciled with the list; any other change redraws the rows.
            if ("com.mivorio.dev455392.app972920.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // syncCache cancels any sync already running, so repeated LOADED broadcasts leave
                // a single task.
                syncCache();
            } else if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcast Receiver for set ringtone events & errors
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart and removed in onStop, it listens for the set-ringtone result and
         * error actions, and it leaves the screen unchanged for both.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app972920.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app972920.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast Receiver for playlist manager events & errors
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. Loaded and expanded lists replace this screen's
         * playlist and are passed on to the service, a missing saved copy triggers an expansion,
         * and expansion errors end the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list. It is true when the service has no playlist or has this one.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from preferences rather than from the loaded file and overwrite
                // whatever the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio532067_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already points at the new list here, so mergeWithServicePlaylist
                    // compares the service list with the new list.
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    // A track info fetch that waited for the list goes on
                    if (pendingItem != null && metadataTask == null) {
                        showDialog(3);
                    }
                    updateModeIndicators();
                    // Saves the loaded list back through the manager, now carrying the preferred
                    // modes.
                    savePlaylist();
                    // When the service was on this playlist or had none, it is handed the new list
                    // object.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlayerUi();
                    // Restores the paused-state blink that refreshPlayerUi does not start.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, except that nothing is saved here; the expand
                // request already carries SAVE_AFTER_EXPANDING.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio532067_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    // A track info fetch that waited for the list goes on
                    if (pendingItem != null && metadataTask == null) {
                        showDialog(3);
                    }
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner ends even when the manager returned no list.
                hideRefreshProgress();
            } else if ("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect: it ends the refresh spinner. Loading
                // and saving errors are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int item) {
        // Negative positions are ignored; any other row starts playback of that track.
        if (item < 0) {
            return;
        }
        playTrack(item);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the row position;
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                MenuItem infoItem = menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone type.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                MenuItem ringtoneItem = menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                MenuItem notificationItem = menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                MenuItem alarmItem = menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                MenuItem shareItem = menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ends the lookup state, then on the handler's thread removes the progress dialog, fills the
     * track-info fields and shows dialog 2. Live-stream stats add a status section; null stats, or
     * the shared empty instance, show the title alone.
     */
    void showTrackInfo(
            final AudioItem item,
            final ListenerStats stats) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // Example: the item title "Radio" and song title "Tune" give "Radio", a
                        // blank line, then "Tune".
                        String lineSep = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value selects the online text. Then come the current
                        // and unique listeners, the peak, the maximum and the bitrate, one per
                        // line.
                        shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // These are blanked so that values from an earlier track do not show for a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    boolean isNewBadUrl = isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup in flight, as the lookup callbacks do before the info dialog is shown.
     */
    void clearTrackInfoLoading() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Newly looked-up info is shown from the top of the dialog.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Checks, in order, mounted external storage, an existing playlist, a valid index, that the
     * track is not a live stream, and phone capability for ringtones; each failure shows a toast.
     * A passing track is handed with its folder and sound type to SetRingtoneService.
     */
    private void setAudioAs(int whichTrack, int ringtoneTypeEnum) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist == null) {
                Toast.makeText(Audio532067.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = (playlist.isValidIndex(whichTrack)) ? playlist.getItem(whichTrack) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio532067.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneTypeEnum)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!isPhoneCapable() && ringtoneTypeEnum == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio532067.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Audio532067.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev455392.app972920.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev455392.app972920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev455392.app972920.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeEnum);
                startService(intent);
            } else {
                Toast.makeText(Audio532067.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            // Returning here skips the no-storage toast below, which is reached only when storage
            // is not mounted.
            return;
        }
        Toast.makeText(Audio532067.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneTypeEnum)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * callers pass only those three.
     */
    private String getSoundTypeName(int soundTypeId) {
        int stringId;
        switch (soundTypeId) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeId);
        }
        return getString(stringId);
    }

    /**
     * SHUFFLE only retints and keeps the current drawable, while the other modes also reset the
     * drawable to the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, so the other modes must restore the plain repeat
     * icon when leaving it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio532067.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A colour of -1 means deriving the active tint from the text colour of the theme's
     * toolbar_theme. When no such theme exists, activeTint keeps its previous value. The inactive
     * tint is derived from the active one, or equals it when there is no toolbar theme. The method
     * runs once from onCreate and again when the toolbar swatch is ready.
     */
    private void applyToolbarTheme(int toolbarIconColor) {
        int resId;

        if (toolbarIconColor == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, resId));
                activeTint = toolbarIconColor;
            }
        } else {
            activeTint = toolbarIconColor;
        }
        inactiveTint = activeTint;
        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, resId), activeTint);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are reset to the inactive tint here, even when their mode is on;
        // updateModeIndicators applies the active tint again.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist. The service list is
     * shuffled separately only when it is not identical to this one, so a shared list is shuffled
     * once. The mode is committed to preferences under PLAYLIST_MODE, where getShuffleMode reads
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Recalculate shuffle indexes for this activity's playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // Only calculate shuffle indexes if we don't share the same playlist file.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.isIdenticalTo(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through its own setter, and preferences keep it under
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the shared toast on first use.
     */
    private Toast getToast() {
        if (toast == null) {
            toast = Toast.makeText(Audio532067.this, "", Toast.LENGTH_SHORT);
        }
        return toast;
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            Toast toast = getToast();
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The manager takes the playlist from its static current playlist, not from the intent, so
     * setCurrentPlaylist must run before startService. The file name is the one used for loading
     * and expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.action.SAVE",
                null,
                Audio532067.this,
                Audio532067_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME", "Audio532067_playlist.json");
        Audio532067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit is passed as
     * MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.action.LOAD",
                null,
                Audio532067.this,
                Audio532067_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME", "Audio532067_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands newList to the service. If the service already holds a different list that is the same
     * playlist as newList, the service's current track is found in newList first; if it holds a
     * list of another playlist, nothing is handed over. The service's playback state is copied
     * onto newList. A service with no list simply receives newList.
     */
    private void mergeWithServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.resetComparison();
                // The field playlist is compared here; the receivers assign newList to it before
                // calling.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.itemsMatch(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newList's current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Marks the row as current and, when the adapter knows the track and the service is bound,
     * hands the playlist to the service and sends the play action with the index. Without a
     * service, only the index changes.
     */
    private void playTrack(int itemNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(itemNumber) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setReloadPending(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio532067.this,
                    audioService.getClass()
            );
            intent.putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", itemNumber);
            startService(intent);
            // With the title view cleared, refreshPlayerUi writes the service's now-playing text
            // into it again.
            trackTitleView = null;
            // Without a live connection the UI refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Links the activity to the playback service. On connect it refreshes the player bar, shares
     * or hands over the playlist, and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

            // If the playlist saved to the service has the same file as this activity's
            // playlist, use that playlist for display. Otherwise, hand this activity's
            // playlist to the service...
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's list.
                if (serviceList != null && serviceList.size() != 0) {
                    boolean sameList = playlist.isSameAs(serviceList);
                    if (sameList) {
                        // Adopting the service's list object means both sides share the current
                        // index and playback state.
                        playlist = serviceList;
                        audioService.trackIndex = 0;
                        audioService.setReloadPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setReloadPending(false);
                }
                // An explicit track wins over plain auto-play. Both are cleared, so auto-play runs
                // at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. bindRequested stays set, so onStart does not bind
            // again before onStop unbinds.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seeds the manager with an empty playlist that carries the name, the preferred modes and the
     * owning class. It then asks the manager to expand the track arrays named by resource id and
     * to save the result to the shared file. The outcome arrives as PLAYLIST_EXPANDED or ERROR,
     * and the refresh spinner starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.action.EXPAND",
                null,
                Audio532067.this.getApplicationContext(),
                Audio532067_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio532067/playlist_972920_455392_532067";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Load shuffle/repeat mode here so we export them properly
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = Audio532067.this.getClass().getName();
        Audio532067_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532067_track_files);
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532067_track_titles);
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532067_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532067_track_types);
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME", "Audio532067_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app972920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * If the menu is not built yet, the spinner is deferred through progressWhenReady, which
     * onCreateOptionsMenu consumes.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared too, so a later menu build shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first call, with this activity as item and context-menu listener;
     * later calls only swap in the playlist. It then restores the saved scroll position, runs any
     * pending auto-play and starts a cache sync.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
        if (rawAdapter == null) {
            rawAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio532067);
            recyclerView.setAdapter(rawAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) rawAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The position is written by savePlaybackState under "listIndex", and 0 is used when
            // nothing was saved.
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        // Play if auto-play was requested via intent...
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. Anything playing, or this playlist paused, consumes the request
                // without starting playback.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending){
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
        syncCache();
    }

    /**
     * Reconciles the cache records with the list; a sync still running is replaced.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            // cancel(true) makes the loop stop at its next isCancelled check, and onPostExecute
            // skips the redraw.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.self = Audio532067.this;
        cacheSyncTask.execute();
    }

    /**
     * Modes are kept in this named preference file. List position and player state go instead to
     * the activity's own preferences through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app972920.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and OFF is the default when nothing is stored. The playlist and
     * service fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's state and current index. It runs on pause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Re-finds the seek bar on each call. When the service plays this playlist, it loads duration,
     * position, times and title, attaches the seek listener and resumes the once-a-second updater.
     * Otherwise it disables the bar, zeroes the times, shows the no-track title and redraws the
     * rows.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when its view is unknown or shows the no-track
                    // text, so an error message set by the receiver stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeString = "0:00";
                    int progress = audioService.getPosition();
                    // A position of -1 shows an empty bar and 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTimeString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);
                    String totalTimeString = "0:00";
                    int totalTime = audioService.getDuration();
                    // A duration of -1 leaves the total at 0:00.
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalTimeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Do nothing
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Do nothing
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Links the activity to the cache service. It switches the service to the shared cache file,
     * then asks it to load this activity's own cache file for merging.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio532067_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service reference itself is kept; only the bound flag and the controller are
            // cleared.
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Reconciles each track's cache record with the files on disk and the service's playback, away
     * from the main thread. It returns whether any record changed, and onPostExecute redraws the
     * rows when it did.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio532067 self;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Work happens only with both a playlist and a bound cache service.
            if (self.playlist != null && self.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean prefetchEnabled = CachePolicy.isAutoDownloadEnabled();

                if (self.audioService != null) {
                    boolean sameList = self.playlist.isSameAs(self.audioService.getPlaylist());
                    // On another playlist the service's track is replaced by an empty item, which
                    // serves as the comparison target for every row.
                    AudioItem trackItem = sameList
                            ? self.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = self.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = self.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.matches(trackItem);

                            // First, check/clean cache status for item...
                            if (self.audioCacheService.hasItem(uri)) {
                                CacheItem localItem = self.audioCacheService.getItem(uri);
                                // A pinned record keeps its downloaded mark only while caching is
                                // enabled and the file exists.
                                if (localItem.pinned) {
                                    if (!(cacheEnabled && self.isCachedFilePresent(uri))) {
                                        self.audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (localItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record is re-marked when its file exists and
                                    // reset to NONE when the file is gone; both paths count as a
                                    // change.
                                    if (cacheEnabled && self.isCachedFilePresent(uri)) {
                                        // The downloaded file exists
                                        self.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        // The downloaded file is gone, so mark track as not cached
                                        self.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = localItem.state;

                                // Then, check for queued/playing/streaming items...
                                if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        self.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !sameItem)) {
                                    // Playing/Streaming
                                    self.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Last, if item matches service item, set that in cache service...
                            if (sameList && sameItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (self.audioService.isPlaying()) {
                                    if (self.audioService.isStreaming()) {
                                        cacheService = self.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = self.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!self.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = self.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Playlist but no service: make sure "downloaded" status of tracks
                    // whose cached files no longer exist is cleared
                    int numTracks = self.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = self.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Check/clean cache status for item...
                            if (self.audioCacheService.hasItem(uri)) {
                                CacheItem localItem = self.audioCacheService.getItem(uri);
                                // A pinned record whose file is still present needs no change, so
                                // the loop continues.
                                if (localItem.pinned) {
                                    if (cacheEnabled && self.isCachedFilePresent(uri)) {
                                        continue;
                                    }
                                    self.audioCacheService.markDownloaded(uri, false);
                                } else {
                                    // Only records marked DOWNLOADED are checked; others are
                                    // skipped without counting a change.
                                    if (localItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && self.isCachedFilePresent(uri)) {
                                        // The downloaded file exists
                                        self.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        // The downloaded file is gone, so mark track as not cached
                                        self.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (self.playlist != null) {
                AudioCacheService cacheService = self.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so the adapter may be touched here.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && self.recyclerView != null) {
                RecyclerView.Adapter adapter = self.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action, as set in
        // onCreateContextMenu. Items with id -1 go to super.
        int trackNumber = item.getItemId();
        if (trackNumber == -1) {
            return super.onContextItemSelected(item);
        }
        // A case that breaks ends in the final return true, so disabled or failed actions still
        // consume the selection.
        switch (item.getGroupId()) {
            case 1:
                // Set as ringtone...
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Without the settings grant, the request starts with the settings screen;
                // otherwise it goes straight to the storage check.
                if (canWriteSettings()) {
                    requestSetAs(1, trackNumber);
                } else {
                    requestWriteSettings(1, trackNumber);
                }
                return true;
            case 2:
                // Set as notification sound
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSetAs(2, trackNumber);
                } else {
                    requestWriteSettings(2, trackNumber);
                }
                return true;
            case 3:
                // Set as alarm sound
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSetAs(3, trackNumber);
                } else {
                    requestWriteSettings(3, trackNumber);
                }
                return true;
            case 4:
                // Share track...
                if (!contextShareEnabled) {
                    break;
                }
                // Shares a plain-text description of the row's track. Toasts report a missing
                // playlist or track.
                String text = "";
                Intent intent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null) {
                        text = describeItem(trackItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppDefaults.getDefaultName(Audio532067.this, appColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(
                                Audio532067.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            Audio532067.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case 6:
                // Track info...
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                // Start playback...
                playTrack(trackNumber);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause playback...
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.trackIndex = 0;
                    audioService.setReloadPending(false);
                    // Send pause to service...
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio532067.this,
                            audioService.getClass()
                    );
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                // Stop playback
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.trackIndex = 0;
                    audioService.setReloadPending(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio532067.this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                // Reset play status
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.trackIndex = 0;
                        audioService.setReloadPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                        }
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                        refreshNeeded = true;
                    }

                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:
                // Play in background...
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // being matched to earlier ones.
                        int autoplay_code = IdGenerator.next();
                        Playlist current = playlist;
                        String trackTitle = trackItem.title;
                        Intent trackIntent = new Intent(
                                "com.mivorio.dev455392.app972920.audio.action.PLAY",
                                null,
                                Audio532067.this,
                                AudioService.class);
                        trackIntent.putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", trackNumber);
                        trackIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            trackIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYLIST_ID", current.id);
                        }
                        trackIntent.putExtra(
                                "com.mivorio.dev455392.app972920.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio532067_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.mivorio.dev455392.app972920.extra.TITLE", trackTitle);
                        }
                        // The play intent carries a second PendingIntent that reloads the playlist
                        // from the shared file.
                        Intent loadIntent = Audio532067_PlaylistManager.createLoadIntent(Audio532067.this, "Audio532067_playlist.json");
                        trackIntent.putExtra(
                                "com.mivorio.dev455392.app972920.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio532067.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                Audio532067.this,
                                autoplay_code,
                                trackIntent,
                                0
                        );
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the request is
                            // sent as a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev455392.app972920.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio532067.this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(
                                    Audio532067.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // Pre-fetch into cache...
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev455392.app972920.AudioCache.action.DOWNLOAD",
                                    null,
                                    Audio532067.this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 19:
                // Un-cache...
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev455392.app972920.AudioCache.action.DELETE",
                                    null,
                                    Audio532067.this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Stop cache task for item...
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackNumber);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)", including only the parts present, appends the uri for
     * remote items, and uses the bare uri when there is no title. The result is wrapped in the
     * listening_to format. Example: the title "Song" with only a year "1999" gives "Song (1999)".
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String titleString = item.title;
            if (titleString != null && titleString.length() > 0) {

                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;
                boolean hasArtist = artistString != null && artistString.length() > 0;
                boolean hasAlbum = albumString != null && albumString.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += titleString;
                    text += " (";
                    if (hasArtist) {
                        text += artistString;
                        if (hasAlbum) {
                            text += ", " + albumString;
                        }
                        if (hasYear) {
                            text += ", " + yearString;
                        }
                    } else if (hasAlbum) {
                        text += albumString;
                        if (hasYear) {
                            text += ", " + yearString;
                        }
                    } else if (hasYear) {
                        text += yearString;
                    }
                    text += ")";
                } else {
                    text += titleString;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String fileNameString = item.uri;
                if (fileNameString != null && fileNameString.length() > 0) {
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets up the player controls and list, restores track-info and refresh state, then obtains
     * the playlist. If the manager is idle, an expandable playlist is loaded through it, and
     * anything else is built from the arrays at once. If the manager is busy, its broadcast
     * delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532067_activity_title);

        // The controls stub is inflated before any button lookup, since those buttons live in the
        // inflated layout.
        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        ImageButton button = null;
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
        button = findViewById(R.id.prev);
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
        // The layout must contain the recycler; it is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (appColor == -1) {
            appColor = AppDefaults.getDefaultColor(Audio532067.this);
        }
        // The keys match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item marks a lookup in progress; the playlist receivers reshow
            // the progress dialog once the list arrives.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio532067_PlaylistManager.isLoadingOrExpanding(Audio532067.this)) {
            playlistExpandable = Playlist.isExpandable(
                    Audio532067.this,
                    R.array.Audio532067_track_types,
                    R.array.Audio532067_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a track-info dialog or lookup in
                // progress passes 0 instead.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo)
                        ? 0
                        : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays, with the preferred modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio532067/playlist_972920_455392_532067";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio532067_track_files,
                        R.array.Audio532067_track_titles,
                        R.array.Audio532067_track_descriptions,
                        R.array.Audio532067_track_types
                );
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = Audio532067.this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they come
            // from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        Audio532067.this,
                        R.array.Audio532067_track_types,
                        R.array.Audio532067_track_files
                );
            }
            // Restores the refresh spinner for an expansion that is still running.
            if (Audio532067_PlaylistManager.isExpanding(Audio532067.this)) {
                // Make sure we handle refresh menu selection and restore UI
                updateRefreshItem();
            }
        }

        // Volume Management
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout adsLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adsLayout, AdConfig.Placement.CONTENT);

        // Display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // The first theming pass uses -1, which means deriving the colours from the theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int neutralColor) {
        // A primary colour of -1 leaves the controls background alone, but the tints are still
        // reapplied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlLayout = findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(neutralColor);
    }

    @Override
    protected void setContentView() {
        // The layout supplied to the base class.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the progress dialog shown during a lookup.
        switch (id) {
            case 2:
                // The inflated view is kept for onPrepareDialog and for saving its scroll
                // position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling ends a running lookup. When no lookup runs yet, as for an
                        // asset waiting on the playlist, the dialog just closes and pendingItem
                        // stays set.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar when enabled and removed otherwise.
        if (shareItemEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only for expandable playlists, and a deferred spinner is applied
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the modes stored in preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeItem = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(repeatId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback used to "hook in" menu item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled cases return true at once. The shuffle cases leave handled false, so super also
        // sees them, and the repeat cases count as handled only with a playlist.
        boolean handled = false;
        switch (item.getItemId()) {
            // Handle item selection
            case R.id.goto_current_track:
                // A valid current index scrolls to that row; otherwise a toast says there is no
                // current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(
                        Audio532067.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.stop:
                // Send stop to service...
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio532067.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred, with the uri added for remote
                // tracks. Otherwise the playlist's current track is described, and the final
                // fallback names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppDefaults.getDefaultName(Audio532067.this, appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so that refreshList can restore it after the
                // expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load fills the same content slot as onCreate.
        super.onDelayedAdLoad();

        // Ads
        LinearLayout adsLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adsLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the service reference; unbinding already happened in
        // onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the instance is being retained; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Callback used to save info that should be restored on rotate
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The scroll position is captured only while the track-info dialog is showing and its view
        // exists.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the playback service with the START action unless a bind is already pending, and
        // binds the cache service. Each receiver is registered only while null; onStop nulls them,
        // so one registration exists per start. It finishes with a player-bar refresh.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev455392.app972920.audio.action.START",
                    null,
                    Audio532067.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag is set before binding, so a quick second start does not bind twice.
            cacheBound = true;
            bindService(new Intent(Audio532067.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app972920.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app972920.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2 it fills each section of the track-info view and hides any section that is
        // empty. For id 3 it starts the lookup for pendingItem, and with no item it closes the
        // dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so that the scroll happens after the dialog has laid out
                                // the new text; it runs only when a description is shown.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
            {
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    // Live streams get listener stats, unless this uri was the last one to fail,
                    // in which case empty stats are shown at once.
                    if (currentItem.type.isLiveStream()) {
                        if (isNewBadHtml(currentItem.uri)) {
                            // Fetch listener stats for the stream
                            pendingItem = currentItem;
                            ItemActionListener statsCallback = new ItemActionListener() {
                                @Override
                                public void onLookupResult(ListenerStats stats) {
                                    showTrackInfo(currentItem, stats);
                                }

                                @Override
                                public void onLookupError(String html, int errorCode) {
                                    // Records the failing uri, so the next request for it skips
                                    // the lookup.
                                    lastBadHtml = currentItem.uri;
                                    handler.post(new Audio532067_UnableToGetTrackInfoRunnable(Audio532067.this));
                                }
                            };
                            StatsTask statsTask = new StatsTask(statsCallback);
                            metadataTask = statsTask;
                            statsTask.execute(new String[]{currentItem.uri});
                            return;
                        }
                        showTrackInfo(currentItem, ListenerStats.empty());
                        return;
                    }
                    // Read ID3 info
                    pendingItem = currentItem;
                    ResultCallback callback = new ResultCallback() {
                        @Override
                        public void onResult(TrackInfo trackInfo) {
                            removeDialog(3);
                            trackInfoTitle = currentItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = currentItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            metadataTask = null;
                            pendingItem = null;

                            showDialog(2);
                        }
                    };
                    // Asset tracks are read from the app's assets at the playlist folder, so the
                    // playlist must already be loaded.
                    if (currentItem.isAsset()) {
                        // The folder comes with the playlist. A recreated page is still loading
                        // it, and shows this dialog again once it is there.
                        if (playlist == null) {
                            return;
                        }
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String playlistFileName = currentItem.uri;
                            String assetPath = playlist.folder;
                            // Example: the folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (assetPath != null && !"".equals(assetPath)) {
                                playlistFileName = assetPath + "/" + playlistFileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(playlistFileName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(currentItem, ListenerStats.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other track is read from its uri by StreamInfoTask.
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{currentItem.uri});
                    return;
                }
                // Posted so that the dialog is removed after its preparation finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, an EXPANDED status expands again and a SAVED status loads the
        // saved copy with the one-day age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio532067_PlaylistManager.getStatus(Audio532067.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist only while the manager is neither saving nor expanding. It then
        // cancels the sync, unbinds both services, unregisters all receivers, drops the cached
        // views and ends the spinner.
        if (playlistExpandable && !Audio532067_PlaylistManager.isSavingOrExpanding(Audio532067.this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinds also when a bind was requested but never connected.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Start playback...
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio532067.this,
                            audioService.getClass()
                    );
                    // Plays the playlist's current track, or index 0 without a playlist.
                    intent.putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                // Send pause to service...
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio532067.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            case R.id.stop:
                // Send stop to service...
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio532067.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Play previous track...
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getRewindAction(),
                            null,
                            Audio532067.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }  else {
                        Toast.makeText(Audio532067.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                // Play next track...
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getSkipAction(),
                            null,
                            Audio532067.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }  else {
                        Toast.makeText(Audio532067.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
