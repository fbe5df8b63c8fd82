/*
 * Runs playlist work on IntentService's single worker thread. LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from resource string arrays, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so other components can poll it through the static helpers. Outcomes go out
 * as local broadcasts carrying the file name, playlist id or status. The loaded or expanded
 * playlist lives in a static field shared across the process. CANCEL is intercepted in
 * onStartCommand on the main thread, which flags and cancels the active loader or builder and then
 * stops the service.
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

public class Audio532035_PlaylistManager extends IntentService {
	
	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	public final static String LOAD = "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.action.LOAD";
	public final static String EXPAND = "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.action.EXPAND";
	public final static String SAVE = "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.action.SAVE";
	public final static String CANCEL = "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of the local broadcasts sent back to listeners.
	 */
	public final static String PLAYLIST_LOADED = "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED = "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED = "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String ERROR = "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Keys for intent and broadcast extras; the keys ending in RES_ID carry string-array resource
	 * ids.
	 */
	public final static String EXTRA_FILENAME = "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app972920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app972920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app972920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.mivorio.dev455392.app972920.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * These are written by the worker thread and read by onStartCommand and onDestroy on the main
     * thread, so they are volatile.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelRequested;

    /**
     * A process-wide playlist shared by every instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
    	Intent intent = new Intent(LOAD, null, context, Audio532035_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when loading succeeded, was not cancelled and the file is fresh
     * enough; otherwise it returns null and leaves the reason in status. With maxAge 86,400,000
     * (one day), a timestamp 25 hours old gives STALE, and so does a timestamp in the future
     * (negative age). A cancelled load leaves status at LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {

		Playlist result = null;
		playlistLoader = new Playlist.Loader();
		if (playlistLoader != null) {
			try {
				// The clock is read before load starts, so the age does not include the time spent
				// reading.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFile);
		        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
			        long age = now - playlistLoader.timestamp;
			        if (maxAge > 0 && (age < 0 || age > maxAge) ) {
			        	setStatus(PlaylistStatus.STALE);
				    }
				    else {
					    result = playlistLoader.createPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(result);
				    }
		        }
		        else if (playlistLoader.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }

    /**
     * Null or empty input reports ERROR_SAVING without touching the file. Success sends
     * PLAYLIST_SAVED with the file name, and an IOException sends ERROR_SAVING as an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
    	
    	if ( playlist == null || playlistFile == null || "".equals(playlistFile) ) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFile, (String)null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);

    	// Replacing playlistLoader lets a CANCEL in onStartCommand reach the save as well, though
    	// onDestroy leaves it alone while status is SAVING.
    	playlistLoader = new Playlist.Loader(playlist);
    	if (playlistLoader == null) return;
    	
    	try {
    		playlistLoader.save(this, playlistFile);
    		setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
			localBroadcastManager.sendBroadcast(broadcastIntent);
    	}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFile, (String)null);
    	}
    }
    
    /**
     * Mirrors the last value written to shared preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * commit writes synchronously on the calling thread, so another component reading getStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted copy, so it works from any component without a service instance; it
     * gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev455392.app972920.Audio532035.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
	        result = PlaylistStatus.valueOf( sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        return result;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Common prefix of the action and broadcast names above; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev455392.app972920.Audio532035.PlaylistManager.";
    }

    /**
     * The status extra is taken from the field, so callers set the status before calling this.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    public Audio532035_PlaylistManager() {
        super("Audio532035_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader is not marked cancelled, so a save in progress keeps
     * going; a pending or running expansion is cancelled in either case.
     */
    @Override public void onDestroy() {

    	if (status != PlaylistStatus.SAVING) {
	        if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
	        	playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
	        }
    	}
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio532035_PlaylistManager.LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, the max age defaults to one day (1000*60*60*24 = 86,400,000
            	// ms); createLoadIntent sets 0 instead.
            	final long maxAge = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            	
            	if (playlistFile == null || "".equals(playlistFile)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(playlistFile, (String)null);
            		return;
            	}

            	Playlist playlist = loadPlaylist(playlistFile, maxAge);
            	// Checked after loading because CANCEL can arrive mid-load; a cancelled expander
            	// left from an earlier EXPAND in the same instance also leads here.
            	if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || 
            		(playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(playlistFile, (String)null);
            		return;
            	}
            	if (playlist != null) {
            		if (playlist != null) {
            			Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The shared playlist is replaced only on success.
            			setCurrentPlaylist(playlist);
				        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
            		}
            	}
            	else {
                    // Reached for a stale, missing or unreadable file, or a cancelled loader; the
                    // status extra tells which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (Audio532035_PlaylistManager.EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Expansion starts from the shared playlist, so a LOAD must have succeeded first;
            	// the source is kept to pass to AudioService afterwards.
            	final Playlist sourcePlaylist = getCurrentPlaylist();
            	Playlist playlist = sourcePlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, (String)null);
            		return;
            	}
            	String playlistId = playlist.id;

            	// A missing id defaults to 0, which is not a valid resource, so getStringArray
            	// throws Resources.NotFoundException.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty file name turns saving off, but a null one does not, and savePlaylist
            	// then reports ERROR_SAVING.
            	final boolean saveAfterExpanding = !"".equals(playlistFile)
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	if (cancelRequested) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		playlist = null;
            		return;
            	}
            	else if (playlist != null) {
            		Resources res = getResources();
            		if (res != null) {
            			// Held in the field so that a CANCEL on the main thread can call cancel on
            			// it while tracks are added.
            			playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            			if (playlistExpander != null) {
	            			String [] files = res.getStringArray(filesResId);
    						String [] titles = res.getStringArray(titlesResId);
    						String [] descriptions = res.getStringArray(descriptionsResId);
    						String [] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.artist = playlist.artist;
                            playlistExpander.description = playlist.description;
                            playlistExpander.album = playlist.album;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlist = playlistExpander.addTracks(
    							files, titles, descriptions, trackTypes).build();
            			}
            			else {
            				playlist = null;
            			}
            		}
            		else {
            			playlist = null;
            		}
            	}

				// A cancel during building reports CANCELLED_EXPANDING and leaves the shared
				// playlist unchanged.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}

            	if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
        			// AudioService receives the playlist as it was before expansion, while the
        			// shared field gets the expanded one.
        			AudioService.onPlaylistExpanded(sourcePlaylist);
            		if (playlist != null) {
            			Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        setCurrentPlaylist(playlist);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
            		}
            		// Saving runs on the same worker after the PLAYLIST_EXPANDED broadcast, so
            		// status moves on from EXPANDED to SAVING.
            		if (saveAfterExpanding) {
            			savePlaylist(playlist, playlistFile);
            		}
                }
            	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            }
            else if (Audio532035_PlaylistManager.SAVE.equals(action)) {
            	// A null shared playlist or a missing file name ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(getCurrentPlaylist(), playlistFile);
            }
            else if (Audio532035_PlaylistManager.CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker instead of waiting behind it. The CANCEL intent is still queued
     * afterwards and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Audio532035_PlaylistManager.CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
        	if (playlistLoader != null) {
    	        playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
	        }
            if (playlistExpander != null) {
            	playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever is still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
