/*
 * Drives one audio playlist page. It listens for the playlist manager's local broadcasts and asks
 * the manager to load the saved file, and it binds to AudioService while started so that a tap can
 * play a track. It also runs a two-dialog track info flow: the context menu stores the chosen
 * track in pendingTrack and shows the progress dialog, and onPrepareDialog starts one lookup, kept
 * in trackInfoTask so that a cancel or onDestroy can stop it. The static helpers fill the
 * trackInfo fields, remove the progress dialog and open the info dialog, whose views
 * updateTrackInfo refreshes from those fields.
 */
package com.mivorio.dev455392.app972920;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * This screen lists the playlist that Audio532084_PlaylistManager loads from its saved file, or
 * expands from the page's track arrays and saves when there is none; Refresh expands it again. A
 * tap plays the track through the bound AudioService. The context menu's Track info shows a
 * track's tags, or a live stream's listener statistics, through ItemActionCallback,
 * TrackDetailsLoadCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
public class Audio532084 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the page's managed dialogs; the same id opens, prepares and removes each one.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_SHOW_PROGRESS = 3;
    /**
     * One file name serves both the load request and the expand-and-save request, so a playlist
     * expanded once is the one loaded next time.
     */
    private static final String PLAYLIST_FILE = "Audio532084_playlist.json";
    /**
     * Prefix of every extra the expand request carries.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app972920.PlaylistManager.extra.";

    /**
     * Static, so one checker serves every instance of the page.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
    private AudioService audioService;
    private boolean serviceBound;
    private Playlist playlist;
    protected RecyclerView recyclerView;

    // Track info
    private View trackInfoView;
    /**
     * The trackInfo fields are written by showTrackInfo and the lookup callbacks and read by
     * updateTrackInfo; a null or empty part hides its rows.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be up. Its OK and cancel paths clear it, and
     * onPrepareDialog refreshes the views only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Set by the context menu before the progress dialog shows, read by onPrepareDialog to start
     * the lookup, and cleared by finishTrackInfoRequest.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, kept so that onDestroy and the progress dialog's cancel can stop it; it
     * is null when no lookup runs.
     */
    MetadataTask trackInfoTask;
    /**
     * The uri of the live stream whose statistics last failed; it is volatile, so a write from
     * another thread is seen by isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Created together with the activity, so its posts run on that thread after the current
     * callback returns.
     */
    private final Handler uiHandler = new Handler();

    /**
     * A saved playlist, or one expanded from the track arrays, is shown. With no saved playlist
     * the arrays are expanded, and the manager saves the result.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED means no saved playlist was read, so the track arrays are
            // expanded. A LOADED or EXPANDED broadcast takes the manager's current playlist
            // instead.
            if((Audio532084_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // The field and the adapter get the same list, so positions from taps and from the
                // context menu index what is on screen.
                playlist = Audio532084_PlaylistManager.getCurrentPlaylist();
                ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    // Handles play requests
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service, and playTrack calls the service
            // through it.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The track request is over: the running lookup and its track are dropped.
     */
    static void finishTrackInfoRequest(Audio532084 activity) {
        // Both fields are cleared together, so the next context menu choice starts a fresh
        // request.
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
    }

    /**
     * The managed dialog is made once and shown again, so a new track's info starts at the top.
     */
    static void prepareTrackInfoDialog(Audio532084 activity) {
        // Null until the info dialog has been created once, and then there is nothing to scroll.
        if(activity.trackInfoView != null) activity.trackInfoView.scrollTo(0, 0);
    }

    /**
     * Puts the trackInfo fields into the dialog's views; an empty part is hidden.
     */
    static void updateTrackInfo(Audio532084 activity) {
        View view = activity.trackInfoView;
        // The views exist only after onCreateDialog has inflated them; until then the fields are
        // kept and shown on the next prepare.
        if(view == null) return;
        TextView titleView = view.findViewById(R.id.title_text);
        boolean hasTitle = activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0;
        // A null or empty title shows the no-title text, so the title row is never blank.
        titleView.setText(hasTitle ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
        showTrackInfoPart(view, activity.trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        showTrackInfoPart(view, activity.trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
        showTrackInfoPart(view, activity.trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
        showTrackInfoPart(view, activity.trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        showTrackInfoPart(view, activity.trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
    }

    private static void showTrackInfoPart(View view, String text, int headingId, int lineId, int textId) {
        // For example, a year of "" gives GONE for its heading, line and text, while "2001" makes
        // all three visible.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * A live stream's info: its listener statistics, and the song it plays under the title.
     */
    static void showTrackInfo(Audio532084 activity, AudioItem item, ListenerStats stats) {
        // The progress dialog is removed and the request state cleared first, and then the dialog
        // is scrolled to the top before its contents change.
        activity.removeDialog(DIALOG_SHOW_PROGRESS);
        finishTrackInfoRequest(activity);
        prepareTrackInfoDialog(activity);
        String separator = System.getProperty("line.separator");
        // With title "Radio" and song "Song A" this gives "Radio", a blank line, then "Song A"; an
        // empty song title leaves just "Radio".
        activity.trackInfoTitle = stats.getSongTitle().length() > 0
                ? item.title + separator + separator + stats.getSongTitle() : item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // The shoutcast part is five lines: online or offline, chosen by whether online is
        // non-zero, then current and unique listeners, peak, maximum and bitrate.
        activity.trackInfoShoutcast = activity.getString(stats.online != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + separator +
                activity.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                activity.getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                activity.getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                activity.getString(R.string.metadata_bitrate, stats.bitrate);
        activity.trackInfoDescription = item.description;
        // The views are filled and the flag is set before showDialog, so the prepare that follows
        // refreshes them again for this track.
        updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * False for the uri of the stream whose statistics last failed, so it is not asked again.
     */
    private boolean isNewHtml(String uri) {
        // A null uri also gives false. Once uri U is stored in lastBadHtml, isNewHtml(U) stays
        // false until another uri replaces it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The manager receives the empty playlist to expand through its static setter, fills it from
     * the track arrays (fetching the feed) and saves it to the file the page loads.
     */
    private void expandPlaylist() {
        // The builder's name and owner class mark the playlist as this page's.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio532084/playlist_972920_455392_532084";
        builder.ownerClassName = getClass().getName();
        // The empty playlist is handed over before the service starts, since the expand request
        // works on the playlist the manager holds.
        Audio532084_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expandIntent = new Intent(Audio532084_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audio532084_PlaylistManager.class);
        // These extras carry the resource ids of the arrays, not their contents.
        expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio532084_track_files);
        expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio532084_track_titles);
        expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio532084_track_descriptions);
        expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio532084_track_types);
        expandIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Saving after expanding writes PLAYLIST_FILE, so the next onCreate can load it instead of
        // expanding again.
        expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    /**
     * The service takes this playlist and plays the track at trackIndex.
     */
    private void playTrack(int trackIndex) {
        // Does nothing until a playlist has arrived and the service is bound.
        if(playlist == null || audioService == null) return;
        // The chosen index is set on the playlist before the service takes it, and the same index
        // goes in the start intent.
        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setReloadPending(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev455392.app972920.extra.TRACK_INDEX", trackIndex);
        startService(startIntent);
        // All rows are redrawn so that the list can show the new current track.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio532084_activity_title);

        // Recycler View
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio532084);
        // This page keeps no cache, so its tracks offer no cache actions
        adapter.cacheActions = false;
        recyclerView.setAdapter(adapter);

        // Load the saved playlist, whatever its age
        IntentFilter filter = new IntentFilter(Audio532084_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio532084_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audio532084_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so an answer that comes
        // quickly is not missed.
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        startService(Audio532084_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent startIntent = new Intent("com.mivorio.dev455392.app972920.audio.action.START", null, this, AudioService.class);
        startIntent.putExtra("com.mivorio.dev455392.app972920.extra.PLAYER_TYPE", 0);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts from
        // onStart to onStop.
        bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only while bound; serviceBound also goes false when the service disconnects.
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
    }

    /**
     * A lookup still running is cancelled, so it opens no dialog for this instance.
     */
    @Override
    protected void onDestroy() {
        // The lookup is cancelled and the request cleared before the receiver registered in
        // onCreate is removed.
        if(trackInfoTask != null) trackInfoTask.cancel(true);
        finishTrackInfoRequest(this);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if(position < 0) return;
        playTrack(position);
    }

    /**
     * Group 6 is Track info; the item id is the track's position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // No menu is offered before the playlist arrives, or for a position with no item.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if(item == null) return;
        menu.setHeaderTitle(item.title);
        // The position rides in the item id, so onContextItemSelected finds the same track.
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of other groups go to the parent class.
        if(item.getGroupId() != 6) return super.onContextItemSelected(item);
        AudioItem selectedItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if(selectedItem != null) {
            // pendingTrack must be set before showDialog, because preparing the progress dialog
            // reads it to start the lookup. With no item nothing is shown, but the choice still
            // counts as handled.
            pendingTrack = selectedItem;
            showDialog(DIALOG_SHOW_PROGRESS);
        }
        return true;
    }

    /**
     * Only Refresh of the shared menu has a job on this page.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Walks backwards so that removing an item does not shift the ones still to be checked.
        // With items A, Refresh, B, index 2 and then index 0 are removed, and Refresh remains.
        for(int i = menu.size() - 1; i >= 0; i--) {
            if(menu.getItem(i).getItemId() != R.id.refresh) menu.removeItem(menu.getItem(i).getItemId());
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.refresh) {
            // Expand the playlist again: the feed is fetched anew
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The view is kept for updateTrackInfo; a managed dialog is built once and reused
                // until it is removed, so the view is inflated once for each such dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later prepare does not
                                // refresh a closed dialog.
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
            case DIALOG_SHOW_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling drops the lookup, so no info dialog follows
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The lookup is cancelled, the request cleared and the dialog removed, so
                        // the next request builds a fresh progress dialog.
                        if(trackInfoTask != null) trackInfoTask.cancel(true);
                        finishTrackInfoRequest(Audio532084.this);
                        removeDialog(DIALOG_SHOW_PROGRESS);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Showing the progress dialog starts the lookup for pendingTrack: a live stream's listener
     * statistics, or the tags of a bundled or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Preparing the info dialog only refreshes its views, and only while one is meant to be
        // showing.
        if(id == DIALOG_SHOW_TRACK_INFO) {
            if(showingTrackInfo) updateTrackInfo(this);
            return;
        }
        if(id != DIALOG_SHOW_PROGRESS) return;
        // The pending track is read once into a local, and every branch below uses that copy.
        final AudioItem trackItem = pendingTrack;
        if(trackItem == null) {
            // Nothing pending, as after a recreation: the progress dialog goes
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_SHOW_PROGRESS);
                }
            });
        } else if(trackItem.type.isLiveStream()) {
            // A stream whose statistics failed last time skips the statistics lookup.
            if(isNewHtml(trackItem.uri)) {
                // The task is stored before execute, so a cancel that comes while it runs can
                // reach it.
                StatsTask statsTask = new StatsTask(new ItemActionCallback(this, trackItem));
                trackInfoTask = statsTask;
                statsTask.execute(trackItem.uri);
            } else {
                // Its statistics failed before: the info comes from the track alone
                uiHandler.post(new ShowTrackInfoTask(this, trackItem));
            }
        } else if(trackItem.isAsset()) {
            // Inside the playlist's asset folder the path is folder/uri; for example, "music" and
            // "a.mp3" give "music/a.mp3", and a null or empty folder uses the uri alone.
            String folder = playlist.folder;
            try {
                AssetMetadataTask assetTask = new AssetMetadataTask(new TrackDetailsLoadCallback(this, trackItem));
                trackInfoTask = assetTask;
                assetTask.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + trackItem.uri : trackItem.uri));
            } catch(IOException e) {
                // An asset that cannot be opened ends the request, and the failure is shown on a
                // later turn of the handler.
                finishTrackInfoRequest(this);
                uiHandler.post(new TrackInfoErrorTask(this));
            }
        } else {
            // Any other track has its tags read from its uri.
            StreamInfoTask streamTask = new StreamInfoTask(new TrackDetailsLoadCallback(this, trackItem));
            trackInfoTask = streamTask;
            streamTask.execute(trackItem.uri);
        }
    }

    /**
     * These overrides answer settings the parent class asks for: no custom window colour, not a
     * detail page, and the toolbar on.
     */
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
    protected boolean isParentReachable() {
        // The shared checker decides, with "material", whether the parent page can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics get the page title and the type "Audio".
        return getString(R.string.Audio532084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent classes come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
