package com.mivorio.dev455392.app972920;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, handling
 * one queued intent at a time. Its status is stored in SharedPreferences so readStatus can be used
 * without binding to the service. Results go out as local broadcasts.
 */
public class Audio532084_PlaylistManager extends IntentService
{
	/**
	 * An IntentService must always have a constructor that calls the super constructor. The string supplied to the super
	 * constructor is used to give a name to the IntentService's background thread.
	 */
	public Audio532084_PlaylistManager()
	{
		super("Audio532084_PlaylistManager");
	}

	/**
	 * Build an intent to load a playlist from a local file.
	 */
	static Intent buildLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio532084_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any saved playlist is
		// accepted however old. The extra must be set, because onHandleIntent falls back to one
		// day when it is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Load the playlist from a local file, check its age unless the max age is 0
	 */
	private Playlist loadPlaylist(final String filename, final long expiryMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if(loader != null)
		{
			try
			{
				//load the playlist
				long loadTime = System.currentTimeMillis();                                        //time at which we started load
				// A FileNotFoundException or IOException thrown here is mapped to NOT_FOUND or
				// ERROR_LOADING below, and null is returned.
				loader.load(this, filename);
				//only go on if the loader was neither cancelled nor failed; a failed load is an error
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					//check max age of playlist - unless 0
					final long difference = loadTime - loader.timestamp;           //age of playlist in millisecs (negative if last updated in the future!)
					// Example: expiry 86400000, loadTime 1000000000, timestamp 900000000 gives a
					// difference of 100000000, which is over the expiry, so the playlist is STALE.
					// A timestamp after loadTime gives a negative difference and is stale too.
					if((expiryMillis > 0) && ((difference < 0) || (difference > expiryMillis)))        //future date or expired => treat as stale/not fresh
					{
						setStatus(PlaylistStatus.STALE);
					}
					else                                            //saved pl => valid => fresh
					{
						playlist = loader.createPlaylist(this);                  //get loaded playlist
						setStatus(PlaylistStatus.FRESH);                                            //mark as loaded fresh
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Read persistent status of playlist manager from SharedPrefs, return UNKNOWN if no status found
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		//read status saved in SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains(KEY_STATUS))
		{
			// setStatus only ever stores name() values, so renaming a PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException for a previously stored name.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		// Every action and broadcast name starts with this prefix, so changing it stops receivers
		// matching the old names. The extras use their own fixed prefix.
		return "com.mivorio.dev455392.app972920.Audio532084.PlaylistManager.";
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// This is static, so it outlives the service instance and is shared with every caller in
		// the process.
		Audio532084_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Save the current playlist to local storage
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null or empty filename is rejected before SAVING is set. broadcastError leaves the
		// filename extra out when it is null.
		if((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be stored before the save starts so that onDestroy leaves the loader running
		// instead of cancelling a save in progress.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Loader(playlist);              //set playlist ready to save
		if(loader == null) return;

		try
		{
			loader.save(this, filename);                   //save the playlist
			{
				setStatus(PlaylistStatus.SAVED);

				//broadcast message that a playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				// The saved broadcast is sent only when save returns without an IOException.
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	//Cancellation flag
	private volatile boolean cancelled     = false;

	//Persistent status of playlist manager, stored in SharedPrefs
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//Destinations of loading, saving and expanding operations
	private volatile Playlist.Loader loader;
	/**
	 * These are volatile because onStartCommand and onDestroy cancel them from the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	//the local broadcast manager used to communicate status of the playlist manager globally throughout the app
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	//Static data
	//Cache the single instance of the active playlist
	private static Playlist currentPlaylist;

	/**
	 * Set persistent status of playlist manager in SharedPrefs
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field keeps a copy for broadcastError. commit writes synchronously, so a readStatus
		// that follows sees the new value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * broadcast an error message
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		//broadcast message that the current operation failed or was cancelled
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was set last, so every caller sets the status before calling
		// here.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Get the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	//Is the playlist manager busy expanding
	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	//Is the playlist manager busy loading or expanding
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	//Is the playlist manager busy saving or expanding
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//Constant keys
	private static final String ACTION_LOAD                   = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE                   = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND                 = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL                 = getPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME                = "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev455392.app972920.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev455392.app972920.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev455392.app972920.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev455392.app972920.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev455392.app972920.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev455392.app972920.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev455392.app972920.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                  = "com.mivorio.dev455392.app972920.PlaylistManager.extra.STATUS";

	//broadcast actions local to the application to notify players of state of playlist manager
	private static final String BROADCAST_LOADED      = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_LOAD_FAILED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED    = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED       = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR       = getPrefix() + "broadcast.ERROR";

	private static final String PREFS_NAME            = "com.mivorio.dev455392.app972920.Audio532084.PlaylistManager";   //SharedPrefs holding the status
	private static final String KEY_STATUS            = "STATUS";        //key for status of playlist manager held in SharedPrefs


	/**
	 * onCreate() gets called when the IntentService is first created (on the main thread) on receipt of a request
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast needs this manager, and onCreate always runs before any onStartCommand
		// or onHandleIntent.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * onDestroy() gets called when the IntentService is ceased and any tidy-up is required
	 */
	@Override
	public void onDestroy()
	{
		//cancel any ongoing operations on the Playlist Manager
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.Loader.LoaderState.CANCELLED;
		// The loader is left alone while status is SAVING, but an expander is cancelled whatever
		// the status.
		if((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * onHandleIntent() gets called when a request is made to the IntentService, using an Intent
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
			if(intent != null)
			{
				final String action = intent.getAction();
				if(ACTION_LOAD.equals(action))                              //action is load a playlist
				{
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The one-day default applies only when the extra is absent; buildLoadIntent
					// always sets 0.
					final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);          //milliseconds
					if((filename == null) || "".equals(filename))           //no filename supplied
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						//load the playlist
						final Playlist playlist = loadPlaylist(filename, maxAge);
						//if cancelling or the loader or the expander has been cancelled then report the load as cancelled
						if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
						{
							// A cancel that arrived during the load takes priority over the
							// result, even when a playlist was returned.
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if(playlist != null)
						{
							//broadcast message that a playlist has been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;                 //do immediately rather than waiting for player threads to wake up
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						//else broadcast that playlist could not be loaded
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOAD_FAILED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status set by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());      //current status of the load
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else if(ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					String playlistId = null;
					Playlist playlist = null;
					// The source is read once, so a later setCurrentPlaylist cannot swap it
					// partway through the expansion.
					final Playlist source = currentPlaylist;                                //always use current playlist as source
					if(source != null)
					{
						playlistId = source.id;
						// All four IDs must be supplied. The default 0 is not a valid resource ID,
						// and getStringArray throws Resources.NotFoundException for it.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  //resource IDs from source-activity context
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this test. If saving was asked for, savePlaylist
						// then rejects it with ERROR_SAVING.
						final boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if(cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, source.id);
							return;
						}
						else if(source != null)
						{
							//get the resources of the source playlist
							final Resources resources = getResources();
							if(resources != null)
							{
								//expand the current playlist into a new playlist
								expander = new Playlist.PlaylistBuilder(source.id, source.title);
								if(expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									//set other expander fields
									expander.link = source.link;
									expander.description = source.description;
									expander.imageUrl = source.imageUrl;
									expander.author = source.author;
									// The arrays are passed in the order files, titles,
									// descriptions, trackTypes.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();         //add files, expand and get the built playlist
								}
							}
						}

						//stop if the expander has been cancelled
						if((expander != null) && expander.isCancelled())
						{
							// This is checked after build, so a cancel during expansion discards
							// the result without broadcasting it and skips the save.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}

						//set new current playlist from builder, regardless of whether writing it to a file later succeeds
						if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the source playlist, and is told before
							// currentPlaylist is replaced below.
							AudioService.onPlaylistExpanded(source);

							//broadcast message that a playlist has been expanded (no file associated with the playlist yet)
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;                 //do immediately rather than waiting for player threads to wake up
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							//write the playlist to a file if requested
							if(saveFile) savePlaylist(playlist, filename);          //also broadcasts that the playlist has been saved or not
						}
						else
						{
							//broadcast that playlist could not be expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						//cannot expand a null playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else if(ACTION_SAVE.equals(action))
				{
					// savePlaylist sets this status again after its own argument checks.
					setStatus(PlaylistStatus.SAVING);
					final Playlist playlist = currentPlaylist;                                              //always use current playlist
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					//write the playlist to a file
					savePlaylist(playlist, filename);
				}
				else if(ACTION_CANCEL.equals(action))
				{
					//cancellation of the current operation is done in onStartCommand()
				}
			}
		}

	/**
	 * onStartCommand() is called on the main thread each time the Intent Service is started
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent would reach a
			// queued cancel only after the running load or expansion had finished.
			if(ACTION_CANCEL.equals(action))                    //handle cancellation immediately
			{
				cancelled = true;                               //set the cancelled-flag
				if(loader != null) loader.state = Playlist.Loader.LoaderState.CANCELLED;             //if a loader is currently running, cancel it immediately
				if(expander != null) expander.cancel();           //if an expander is currently running, cancel it immediately
				this.stopSelf();                                //end the current service
			}
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
