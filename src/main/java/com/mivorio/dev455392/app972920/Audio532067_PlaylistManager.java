/*
 * Runs playlist load, expand and save requests one at a time on the worker thread and reports each
 * outcome as a local broadcast. Progress is kept both in the status field and in a private
 * preferences file, so the static status checks work from any component without a service
 * instance. A load stores its result in the static currentPlaylist. A later expand reads that
 * playlist and replaces it, and a save writes it out, so expand and save depend on a prior load or
 * setCurrentPlaylist. A cancel arrives through onStartCommand on the main thread and flags the
 * loader and builder that the worker is using.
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

public class Audio532067_PlaylistManager extends
		IntentService {
	/**
	 * Every action name, every broadcast name and the preferences file name are built from this
	 * dot-terminated prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app972920.Audio532067.PlaylistManager.";
	}

	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Extra keys are fixed strings that do not use getActionPrefix(), so every intent must use
	 * these exact constants.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app972920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app972920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app972920.PlaylistManager.extra.STATUS";

	/**
	 * The prefix without its trailing dot, e.g.
	 * "com.mivorio.dev455392.app972920.Audio532067.PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = getActionPrefix()
			.substring(0,
					getActionPrefix().length() - 1);
	/**
	 * Key whose value is a PlaylistStatus name, which getStatus parses back with valueOf.
	 */
	private static final String SHARED_PREF_STATUS = "STATUS";

	public Audio532067_PlaylistManager() {
		super("Audio532067_PlaylistManager");
	}

	/**
	 * Last status written; error broadcasts copy it into EXTRA_STATUS. It is volatile because
	 * onDestroy reads it on the main thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the running load or save so that onStartCommand or onDestroy, on the
	 * main thread, can mark it CANCELLED mid-operation.
	 */
	private volatile Playlist.Loader loader;
	/**
	 * Holds the expansion builder for the same reason as loader; it also survives into later
	 * intents handled by this instance.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Nothing in this class sets it back to false, so once a cancel arrives, later load or expand
	 * intents on the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a service instance that stops between intents.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These checks read the persisted status, so they answer even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the load was not cancelled, had no error and is fresh enough;
	 * otherwise it returns null. Status becomes STALE, NOT_FOUND or ERROR_LOADING (a loader error
	 * too), or stays LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		// Stored in the field before load() runs so a concurrent cancel can flag it.
		loader = new Playlist.Loader();
		if (loader == null)
			return null;
		try {
			// The clock is read before loading, so the time the load takes is not counted in the
			// file's age.
			long nowMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled()) {
				if (!loader.hasFailed()) {
					long age = nowMillis
							- loader.timestamp;
					// A max age of zero or less skips the check. With one day (86400000 ms), a
					// file stamped 90000000 ms ago becomes STALE, and so does a timestamp in the
					// future, which gives a negative age.
					if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Both caught exceptions and a failed loader share this one status write; a cancelled load
		// writes nothing here.
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when there are no preferences or no stored key.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null)
			return status;
		if (prefs.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus
					.valueOf(prefs.getString(SHARED_PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Both the field and the preferences file are updated; commit() finishes writing before it
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(SHARED_PREF_STATUS, status.name());
		editor.commit();
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio532067_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check; without this extra, onHandleIntent would
		// apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before validation so isLoadingOrExpanding reports true as soon as handling
			// starts.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// The error broadcast carries no filename when the extra was null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked first and wins even if a playlist came back. The expander
			// test also matches a cancelled builder left over from an earlier expand on this
			// instance.
			if ((cancelled)
					|| (loader != null && loader.isCancelled())
					|| (this.expander != null && this.expander
							.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Published only on success, so a following expand or save works on this
					// playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// Here status holds whatever loadPlaylist left, such as STALE or NOT_FOUND, which
				// tells receivers why nothing was loaded.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Read once into a local so the rest of the expansion uses one playlist even if
			// currentPlaylist changes.
			Playlist toExpand = currentPlaylist;
			String toExpand_id = null;
			if (toExpand != null) {
				toExpand_id = toExpand.id;
				// Each resource id defaults to 0 when its extra is absent.
				int res_id_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int res_id_titles = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int res_id_descriptions = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int res_id_track_types = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename also passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else if (toExpand != null) {
					Resources r = this.getResources();
					if (r != null) {
						// The builder keeps the current id and title and copies author, image,
						// description and category below, so the new playlist differs only by the
						// tracks added from the four resource arrays.
						expander = new Playlist.PlaylistBuilder(
								toExpand.id,
								toExpand.title);
						if (expander != null) {
							String[] files = r.getStringArray(res_id_files);
							String[] titles = r.getStringArray(res_id_titles);
							String[] descriptions = r.getStringArray(res_id_descriptions);
							String[] trackTypes = r.getStringArray(res_id_track_types);
							expander.author = toExpand.author;
							expander.imageUrl = toExpand.imageUrl;
							expander.description = toExpand.description;
							expander.category = toExpand.category;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// The cancel check comes before the success check, so a cancelled builder reports
				// CANCELLED_EXPANDING even when build() returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand_id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the playlist as it was before expansion; the expanded one replaces
					// currentPlaylist just below.
					AudioService.onPlaylistExpanded(toExpand);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, toExpand_id);
				}
			} else { // no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, toExpand_id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the last load or expand left; a null playlist leads savePlaylist to
			// ERROR_SAVING.
			Playlist toSave = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(toSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A playlist and a non-empty filename are both required; otherwise it reports
		// ERROR_SAVING, with the filename only when it is non-null.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy can see that a save is in progress.
			loader = new Playlist.Loader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers set the status first, so EXTRA_STATUS names the failure; the filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError (String filename, String toExpand_id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (toExpand_id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, toExpand_id);
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast path has it;
		// LocalBroadcastManager delivers only to receivers in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach a load or expansion
		// already running on the worker. The CANCEL intent still goes to super and later reaches
		// onHandleIntent, which does nothing with it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Loader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then cancels a loader or builder that is still
			// active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // need to let the save finish
			if (loader != null) {
				// Only a loader that is still loading or saving is marked; one that has finished
				// is left alone.
				if (loader.isLoading() || (loader.isSaving())) {
					loader.state = Playlist.Loader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// A builder that has not started yet is cancelled as well as one that is running.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
