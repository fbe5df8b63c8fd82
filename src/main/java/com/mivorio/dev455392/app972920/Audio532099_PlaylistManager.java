/*
 * Runs playlist work on a background queue for the audio app: loading a stored playlist from a
 * file, expanding the current playlist with tracks from string-array resources, and saving it
 * back. Requests arrive as intents built from the action and extra constants and are handled one
 * at a time in onHandleIntent. Results go out as local broadcasts that carry the same extras.
 * Progress is recorded twice, in a volatile field and in private shared preferences, so the static
 * helpers such as isLoadingOrExpanding can answer without a service instance. The loaded or
 * expanded playlist is held in a static field shared with getCurrentPlaylist and
 * setCurrentPlaylist, and a cancel intent is intercepted in onStartCommand so it takes effect
 * while other work is running.
 */
package com.mivorio.dev455392.app972920;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each startService intent is queued and handled in turn on one worker
 * thread, while onStartCommand, onCreate and onDestroy run on the main thread; the volatile fields
 * are the ones both sides touch.
 */
public class Audio532099_PlaylistManager extends IntentService {
    /*************************** Pub static constants ******************************/

    /*** Public constants ***/

    // Intent actions
    public static final String ACTION_LOAD
            = Audio532099_PlaylistManager.getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND
            = Audio532099_PlaylistManager.getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE
            = Audio532099_PlaylistManager.getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL
            = Audio532099_PlaylistManager.getActionPrefix() + "action.CANCEL";

    // Broadcasted intents
    public static final String BROADCAST_PLAYLIST_LOADED
            = Audio532099_PlaylistManager.getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = Audio532099_PlaylistManager.getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = Audio532099_PlaylistManager.getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = Audio532099_PlaylistManager.getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
            = Audio532099_PlaylistManager.getActionPrefix()
            + "broadcast.ERROR";

    // Extra names
    public static final String EXTRA_FILENAME
            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME";
    /**
     * Sent back in loaded, expanded and error broadcasts; onHandleIntent never reads it from a
     * request.
     */
    public static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only by ACTION_EXPAND, only when EXTRA_FILENAME is not the empty string, and it
     * defaults to false.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource ids name string arrays read by ACTION_EXPAND; each defaults to 0 when
     * absent, and getStringArray cannot resolve 0, so an expand request must carry all four.
     */
    public static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries a PlaylistStatus name so receivers can tell, for example, NOT_FOUND from STALE.
     */
    public static final String EXTRA_STATUS
            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; zero or less makes any stored playlist count as fresh, and an absent extra
     * means one day, 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*** Private constants ***/

    // Preferences names
    private static final String PREFS_NAME
            = "com.mivorio.dev455392.app972920.Audio532099.PlaylistManager";
    /**
     * Key under which setStatus writes the status name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    // Miscellaneous constants
    private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
    /*********************** Private instance fields *****************************/

    // Playlist storage/expansion in progress - used to cancel if necessary
    private volatile Playlist.Loader playlistStorage;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the loader or
     * builder the worker thread is using; each is replaced by every new load, save or expansion.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Cancellation flag
    private volatile boolean cancelled;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;


    /*********************** Private fields *****************************/

    // Current playlist
    private static Playlist currentPlaylist;

    // Playlist building status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*********************** Pub static methods ********************************/

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet; otherwise the stored name, which only
        // setStatus writes as status.name(), is turned back into its constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(
                                PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // The action and broadcast constants above are built from this during class
        // initialisation, so changing it renames all of them at once.
        return "com.mivorio.dev455392.app972920.Audio532099.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Writes the static field shared by all instances; the next expand or save request works
        // on whatever playlist is set here.
        Audio532099_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /*********************** Pub static methods - Intent creators ***************/

    // Creates intents to be passed to startService()

    static Intent createLoadIntent(Context context,
                                   String filename) {
        // The explicit component makes startService deliver the intent to this service, and the
        // null data URI leaves action and extras as its only inputs.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio532099_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age forces usage of the stored playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they reflect the last step any instance
        // recorded, including one left by a service that has since stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist(){
        // May be null until a load or expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /*********************** Constructor *****************************************/

    public Audio532099_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio532099_PlaylistManager");
    }

    /*********************** Lifecycle methods ***********************************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every branch of onHandleIntent ends in a
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistStorage != null
                && (playlistStorage.isLoading()
                    || playlistStorage.isSaving())) {
            // The loader's state is set directly, the same way onStartCommand cancels it; the load
            // branch checks isCancelled after loadPlaylist returns.
            playlistStorage.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending()
                    || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is written first so observers see LOADING even when the filename turns
                // out to be missing.
                setStatus(PlaylistStatus.LOADING);
                String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                // Note: a zero max age option can be passed to force usage of the stored playlist.
                long maxAgeInMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                ONE_DAY_IN_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // A result is reported only if no cancel arrived during the load: the instance
                    // flag, the loader's own state and any builder left from an earlier expand are
                    // all checked.
                    if (!cancelled
                            && (   playlistStorage == null
                                || !playlistStorage.isCancelled())
                            && (   playlistExpander == null
                                || !playlistExpander.isCancelled())) {
                        // Null here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
                        // the status name tells receivers which; for example, a two-day-old file
                        // under the default one-day limit arrives as STALE.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on success, so a failed
                                // load leaves the previous one in place for expand and save.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        // A cancelled load reports CANCELLED_LOADING and discards any playlist
                        // loadPlaylist returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                String playlistId = null;
                // This local copy shadows the static field, so the whole expansion works on the
                // playlist captured here; the static field is replaced only after a successful
                // build.
                Playlist currentPlaylist
                        = Audio532099_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    playlistId
                            = currentPlaylist.id;
                    int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedFilename
                            = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save flag set it
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding
                            = (!"".equals(savedFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources resources;
                    // A cancel that arrived before building starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null
                            && (resources = getResources()) != null) {
                        // The builder goes into the field before tracks are added so a cancel from
                        // onStartCommand or onDestroy can reach it while the arrays are processed.
                        playlistExpander
                                = new Playlist.PlaylistBuilder(
                                currentPlaylist.id,
                                currentPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files
                                    = resources.getStringArray(filesResId);
                            String[] titles
                                    = resources.getStringArray(titlesResId);
                            String[] descriptions
                                    = resources.getStringArray(descriptionsResId);
                            String[] trackTypes
                                    = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.link = currentPlaylist.link;
                            // The new playlist keeps the current one's id, title, description,
                            // image, author and link; only the tracks come from the four arrays.
                            newPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A cancelled builder takes precedence over any result, so a playlist built
                    // just before the cancel is discarded and the current one kept.
                    if (   playlistExpander != null
                            &&  playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the captured playlist from before expansion; the
                        // static field takes newPlaylist just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        Intent broadcastIntent = null;
                        if (newPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio532099_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread right after the expanded
                        // broadcast, so receivers see EXPANDED before SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, savedFilename);
                        }
                    } else {
                        // Reached when getResources returned null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand because no playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always saves the static playlist; a null playlist or an empty filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String savedFilename
                        = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio532099_PlaylistManager.currentPlaylist, savedFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /*********************** Pub instance methods ******************************/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect at once rather than after the queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class clears the flag, so it holds for the rest of this instance's
            // life.
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.Loader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels again only what is still loading or
            // running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*********************** Private helper instance methods *******************/

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A fresh loader per call replaces any earlier one, so cancel signals reach the current
        // read.
        playlistStorage = new Playlist.Loader();
        if (playlistStorage != null) {
            try {
                // The time is taken before reading, so the age compares the stored timestamp with
                // the start of the request.
                long timeNow = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // A cancelled read sets no status here and returns null; a failed one sets
                // ERROR_LOADING.
                if (!(playlistStorage.isCancelled()
                        || playlistStorage.hasFailed())) {
                    // Example: a timestamp two hours before now gives 7,200,000 ms, within the
                    // default 86,400,000, so FRESH; three days gives 259,200,000, so STALE. A
                    // negative age, from a timestamp after now, is STALE unless the limit is zero
                    // or less.
                    long age = timeNow - playlistStorage.timestamp;

                    // If maxAgeMillisecs is specified as zero, we are forcing usage of the
                    // stored playlist
                    if (maxAgeMillisecs <= 0
                            || (age >= 0
                                    && age <= maxAgeMillisecs)) {
                        Playlist playlist = playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for a cancel, so it is
                        // notified even when the load is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED; a null playlist, a null or empty filename or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                &&  (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, where onStartCommand can still mark it cancelled, while
            // onDestroy leaves it alone because status is SAVING.
            playlistStorage = new Playlist.Loader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field updates first because broadcastError reads it; commit writes synchronously, so
        // getStatus sees the new value once this returns.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus last recorded, so callers set it before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known, so receivers must treat both extras
        // as optional.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


}
