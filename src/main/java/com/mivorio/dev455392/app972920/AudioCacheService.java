/*
 * Keeps an in-memory map of audio cache items for one named cache file and coordinates separate
 * services that download, save, load and update those items. Callers use the AudioCacheController
 * methods or start intents. This service then starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater. Their results come back as local broadcasts to four inner
 * receivers. The receivers update the current map and rebroadcast AudioCache actions. Maps are
 * shared by file name through a static registry, so a save, a load or a merge can hand a map
 * between components. A counter of outstanding downloads keeps the service in the foreground. When
 * the counter falls to zero, the map is saved if it changed.
 */
package com.mivorio.dev455392.app972920;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController by forwarding item queries and updates to cacheMap, the map for
 * currentFileName. Public methods return a neutral value such as false, an empty string or
 * CacheItem.empty() when cacheMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * These are millisecond stamps compared by hasUnsavedChanges. lastChangeTime is set on every
     * status change and after loads; lastSaveTime is set only when the saver reports SAVED for
     * savingFile. Example: a change at 5000 and a last save at 4000 count as unsaved, and a SAVED
     * at 6000 clears that.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Holds the URIs this service is waiting on. It is created lazily by addPending and set back
     * to null whenever it empties, so every reader must check for null. Membership decides whether
     * a finishing event counts activeDownloads down.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the requests that keep the service in the foreground. startDownload raises it, and
     * each finished or unstarted request lowers it, clamped at zero. Reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * A process-wide registry from cache file name to map, shared by every instance through
     * registerMap and getMap. It is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Names the cache file that cacheMap belongs to, and stays empty until a file is named.
     * Downloads carry it as AUDIO_CACHE_FILENAME so that later events can be matched back to it.
     */
    private String currentFileName = "";
    /**
     * Holds a load that waits for the running save to finish. The saver receiver starts it and
     * then clears it.
     */
    private String pendingFileName = "";
    /**
     * Names the file whose save is in flight. startSaver refuses a second save of the same name,
     * and saver broadcasts are acted on only when they name this file.
     */
    private String savingFile;
    /**
     * Names the file the loader is reading. loadFile refuses to start a duplicate, and plain-load
     * CANCELLED and ERROR results are matched against it.
     */
    private String loadingFile;
    private AudioCacheController.StatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every broadcast method and receiver registration depends on it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles results from the saver service. Each of the three outcomes is ignored unless it
     * names savingFile; when it does, savingFile is freed and any deferred load starts. Only SAVED
     * moves lastSaveTime, so after CANCELLED or ERROR, hasUnsavedChanges stays true and a later
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev455392.app972920.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // Cleared only after the result is broadcast, so from here on startSaver
                    // accepts a new save of this name.
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app972920.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app972920.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of load. A plain load is matched against
     * currentFileName or loadingFile. A load flagged MERGE_AND_DELETE, started by loadForMerge,
     * never reads or clears loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev455392.app972920.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge load is folded into the current map by mergeLoaded. LOADED is
                    // broadcast only if that succeeds, which needs a map registered under the
                    // merged name.
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app972920.extra.MERGE_AND_DELETE", false)) {
                        if (mergeLoaded(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing loadingFile lets loadFile start another load of this name
                        // later.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app972920.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev455392.app972920.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
                // For a merge load, a missing file is remembered in preferences, so loadForMerge
                // never requests that file again.
                if (intent.getBooleanExtra("com.mivorio.dev455392.app972920.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev455392.app972920.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
                // Errors on merge loads are dropped without a broadcast. Only a plain load of
                // loadingFile reports an error.
                if (!intent.getBooleanExtra("com.mivorio.dev455392.app972920.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Follows the downloader service for items of any cache file. isCurrent is true when the
     * download was tagged with the file that is current now. Events tagged with another file still
     * update cacheMap when it holds the URI. Completion events clear the pending mark and count
     * activeDownloads down only for current-file or pending URIs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFileName 'a', an event tagged 'a' is current, while one tagged
            // 'b' or carrying no tag is not.
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.mivorio.dev455392.app972920.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Re-adds the URI to pendingDownloads, so the later DOWNLOADED, CANCELLED or
                    // ERROR takes the counting-down path even for an event of another cache file.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
            }
        }
            if ("com.mivorio.dev455392.app972920.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires the caller's PendingIntent once the file is on disk. A
                        // PendingIntent that was cancelled is skipped silently.
                        if (intent.getBooleanExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Captured before the removal below, because removing the URI makes
                        // isPending false and would skip the count-down.
                        boolean updateCount = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (updateCount) {
                            activeDownloads--;
                            // The last outstanding download ends the foreground phase. The map is
                            // saved first if anything changed, and then the notification is
                            // dropped. The clamp keeps extra completions from driving the counter
                            // below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file goes to the updater service under that
                    // file's name, so that file's map records it. This step runs whether or not
                    // cacheMap contains the URI.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.TO_PATH");
                        startUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.mivorio.dev455392.app972920.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final long progress = intent.getLongExtra("com.mivorio.dev455392.app972920.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("com.mivorio.dev455392.app972920.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.TO_PATH");
                        String status = "";
                        // The notification text shows only the last path segment of the target.
                        // For example, '/cache/audio/song.mp3' shows as 'song.mp3'.
                        if (toPath != null) {
                            status = fileNameOf(toPath);
                        }
                        // Reuses the single builder, so each PROGRESS update replaces the one
                        // notification with id audio_download_notification, the same id that
                        // startForeground uses.
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(status)
                                .setProgress((int) max, (int) progress, false);
                        Notification notification = builder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev455392.app972920.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // A cancelled download gets CANCELLED status but no rebroadcast. Only the
                        // pending and counter bookkeeping follows.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app972920.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty message is rebroadcast as AudioCache ERROR, with the text
                        // carried in the FILE extra. Otherwise the generic broadcastError is sent.
                        final String error = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records downloads for cache files other than
     * the current one. SAVED always rebroadcasts DOWNLOADED and fires autoplay. All three outcomes
     * count activeDownloads down only for URIs that are still pending, because the downloader
     * receiver may already have done that.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev455392.app972920.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev455392.app972920.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app972920.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the result of deletions the map performs: a failure becomes an ERROR with a
     * localized message naming the path, and a success becomes DELETED. It is declared before
     * cacheMap because field initializers run in textual order and the map's constructor receives
     * this listener.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fileName, String filePath, boolean success) {
            if (!success) {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            } else {
                broadcastDeleted(fileName, filePath);
            }
        }
    };

    /**
     * Holds the map for currentFileName. switchToFile and mergeLoaded replace it, and onDestroy
     * sets it to null. Its statusListener is attached in onCreate, because cacheListener is
     * initialized after this field.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to whichever map is current. Every status change stamps lastChangeTime, which is
     * what makes hasUnsavedChanges true. The change is then broadcast and passed to the listener
     * if one is set.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, state);
            if (listener != null) {
                listener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Publishes or withdraws a map under a file name: a null map removes the entry, and a null or
     * empty name is ignored. Example: registerMap('a', m) makes getMap('a') return m, and
     * registerMap('a', null) makes it return null again.
     */
    public static void registerMap(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or for a name that was
     * never registered. switchToFile reacts to null by starting a load.
     */
    public static AudioCacheMap getMap(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Saves under currentFileName only when a change is newer than the last confirmed save.
     * startSaver then ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records that a merge file need not be loaded again, in the private 'AudioCacheService'
     * preferences under 'notfound_' plus the name. apply writes asynchronously. Example: the name
     * 'old' sets notfound_old to true, which loadForMerge reads.
     */
    private static void markNotFound(Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name and then starts the saver as a foreground service; the
     * saver's intent carries only the file name. savingFile is set before the start, so a second
     * request for the same name is ignored while this one runs. Empty names and null maps are
     * ignored.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null && !fileName.equals(savingFile)) {
                final Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerMap(fileName, cacheMap);
                saverIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILENAME", fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Makes switchTo the current file. With no registered map, it installs a fresh empty map,
     * registers it and starts loading the file; the LOADED result later calls back here. With a
     * registered map, it takes that map over, points both listeners at this service and, when
     * doMerge is set, first merges the outgoing map into it. currentFileName is set last in both
     * branches.
     */
    private void switchToFile(final String switchTo, final boolean doMerge) {
        AudioCacheMap existing = getMap(switchTo);
        if (existing == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheListener;
            registerMap(switchTo, cacheMap);
            loadFile(switchTo);
        } else {
            existing.deleteListener = mapListener;
            existing.statusListener = cacheListener;
            if (doMerge) {
                if (cacheMap != null && existing != cacheMap) {
                    existing.merge(cacheMap);
                }
            }
            cacheMap = existing;
        }
        currentFileName = switchTo;
    }

    /**
     * The comparison is strict, so equal stamps, such as both zero on a fresh instance, count as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Folds a cache file loaded with MERGE_AND_DELETE into the current one. It succeeds only for a
     * name other than currentFileName whose map is registered. The current map is merged into the
     * loaded map, which then becomes cacheMap and is registered under currentFileName. The merged
     * file is then deleted in the background, marked not found and dropped from the registry.
     */
    private boolean mergeLoaded(final String mergeFileName) {
        if (mergeFileName != null && mergeFileName.length() > 0) {
            if (!mergeFileName.equals(currentFileName)) {
                AudioCacheMap mergeMap = getMap(mergeFileName);
                if (mergeMap != null) {
                    if (mergeMap != null) {
                        mergeMap.deleteListener = mapListener;
                        mergeMap.statusListener = cacheListener;
                        if (mergeMap != cacheMap && cacheMap != null) {
                            mergeMap.merge(cacheMap);
                        }
                        cacheMap = mergeMap;
                        registerMap(currentFileName, cacheMap);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. Deletion runs only if the file exists, and the result of the
                    // deletion is not checked.
                    final File mergeFile = getFileStreamPath(mergeFileName);
                    final String mergeFilePath = mergeFile.getAbsolutePath();
                    if (mergeFile.exists()) {
                        final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            public final void onComplete(boolean success) {
                                // The result of deleting the merged file is not used
                            }
                        });
                        fileDeleteTask.execute(mergeFilePath);
                    }

                    // Marked even when there was no file to delete, so loadForMerge skips this
                    // name from now on.
                    markNotFound(AudioCacheService.this, mergeFileName);
                    if (cacheMaps != null) {
                        if (mergeFileName != null && mergeFileName.length() > 0) {
                            cacheMaps.remove(mergeFileName);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built once and reused by startDownload and by PROGRESS updates on the 'audio_cache' channel
     * created in onCreate. It is ongoing and alert-once, so refreshing the progress does not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Asks the updater service to mark key as downloaded at path in the named cache file, and
     * needs all three to be non-empty. The original downloader extras are copied first.
     * AUDIO_CACHE_FILENAME, KEY and PATH are set afterwards, so they override any extras of the
     * same name.
     */
    private void startUpdater(final String audioCacheFileName, final String key, final String path, final Intent intent) {
        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if ((path != null && !path.isEmpty())) {
                    final Intent updateIntent = new Intent("com.mivorio.dev455392.app972920.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                    updateIntent.putExtra("com.mivorio.dev455392.app972920.extra.KEY", key);
                    updateIntent.putExtra("com.mivorio.dev455392.app972920.extra.PATH", path);
                    ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }

    /**
     * Saves the current map under fileName, which does not have to be currentFileName.
     */
    private void saveFile(final String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * ArraySet keeps one entry per URI, so adding the same URI twice leaves a single entry.
     */
    private void addPending(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Takes the text after the last '/', or after the last backslash when there is no '/'.
     * Examples: '/a/b.mp3' gives 'b.mp3', 'C:\x\y.ogg' gives 'y.ogg', 'plain' stays 'plain', and
     * null gives an empty string.
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        if (slash < 0) slash = path.lastIndexOf('\\');
        if (slash >= 0) {
            return path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Starts the loader for fileName unless that same file is already loading; the result arrives
     * at AudioCacheLoaderReceiver. A deferred request for the same name is satisfied by this load
     * and cleared.
     */
    final void loadFile(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loadIntent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Each broadcast method sends a new intent on the local broadcast manager with
     * CATEGORY_DEFAULT. LOADED carries the file name under FILENAME.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE. It is used where the name of the
     * failing file is not passed on.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS_CHANGE carries the enum constant's name(), so a receiver can turn it back into a
     * state with CacheState.valueOf.
     */
    void broadcastStatusChange(final String fileName, final CacheItem.CacheState status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used both for finished downloads and for updater saves of other cache files, so receivers
     * cannot tell which cache file the URI belongs to.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * DELETED reuses the download extras: the item key goes in FROM_URI and the deleted path in
     * TO_PATH.
     */
    final void broadcastDeleted(final String fileName, final String filePath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but puts the message in ERROR_MESSAGE and the
     * name in FILE.
     */
    final void broadcastErrorMessage(final String fileName, final String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Changes the current cache file. The same name does nothing. If a current name is set, the
     * outgoing map is registered and saved under its own name, and then the new file is switched
     * to without a merge. If no file was named yet, the unnamed map is merged into the new file's
     * map when one is registered. A null name throws NullPointerException.
     */
    public final void switchFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return; // Nothing to do
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, cacheMap);
                    saveFile(currentFileName);
                } else {
                    switchToFile(fileName, true);
                    return;
                }
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * This method and the next two forward to the current map and do nothing once it is null.
     */
    public final void setStatus(final String key, final CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void markDownloaded(final String key, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null once the map is gone.
     */
    public final CacheItem getItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true as soon as the item is cached and storage is writable, before any deletion
     * finishes; the outcome arrives later as DELETED or ERROR. A file that is already missing only
     * resets the item to not downloaded and READY, with no broadcast. An empty path changes
     * nothing but still returns true.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CachePolicy.isStorageWritable()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                public final void onComplete(final boolean success) {
                                    if (success) {
                                        // Runs when the background delete reports back. The key
                                        // and path it uses are captured final values.
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            fileDeleteTask.execute(path);
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The null checks let this run safely while pendingDownloads is null or the key is absent.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Requests a download of fromUri into the current map's directory and returns true when the
     * file is already cached or a download was queued. A URI that is already pending returns true
     * at once, without counting. A null or empty URI, a null map or unwritable storage returns
     * false.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        // The counter is raised and the service goes to the foreground before any check, so every
        // exit below must either leave a download pending or call countDownUnstarted.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is requested, an item already cached with its file present is
            // reported as ALREADY_IN_CACHE and not fetched. A cached entry whose file has vanished
            // falls through to a fresh download.
            if (!overwrite) {
                if (cacheMap.isCached(fromUri)) {
                    final String targetFile = cacheMap.getPath(fromUri);
                    if (new File(targetFile).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastCached(fromUri, targetFile);
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                        countDownUnstarted();
                        return true;
                    }
                }
            }
            if (CachePolicy.isStorageWritable()) {
                // QUEUED is set first, so cancelDownload can cancel the request before the
                // downloader reports DOWNLOADING.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDirectory = new File(cacheMap.getDirectory());
                cacheDirectory.mkdirs();
                // The map makes the target path and stores it, and the intent then reads the path
                // back from the map.
                final String targetFile = cacheMap.makePath(fromUri);
                cacheMap.setPath(fromUri, targetFile);
                final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev455392.app972920.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev455392.app972920.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // Marked pending after the service start, so the completion events find the URI
                // and count it down.
                addPending(fromUri);
                return true;
            }
        }
        countDownUnstarted();
        return false;
    }

    /**
     * Takes a request that started no download off activeDownloads again.
     */
    private void countDownUnstarted() {
        // Takes the same closing steps as a finished download: at zero, the map is saved if it
        // changed and the service leaves the foreground.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sends ALREADY_IN_CACHE for a cache hit, with the same FROM_URI and TO_PATH extras that
     * DOWNLOADED uses.
     */
    void broadcastCached(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app972920.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev455392.app972920.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes a plain request that reuses a cached copy and does no autoplay.
     */
    public final boolean downloadFile(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * sets CANCELLED status and does the count-down in FileDownloaderReceiver, so nothing changes
     * here directly.
     */
    public final void cancelDownload(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState status = cacheMap.getStatus(key);
                if (status == CacheItem.CacheState.QUEUED ||
                        status == CacheItem.CacheState.DOWNLOADING) {
                    Intent serviceIntent = new Intent("com.mivorio.dev455392.app972920.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    serviceIntent.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", key);
                    serviceIntent.putExtra("com.mivorio.dev455392.app972920.extra.TIMESTAMP", System.currentTimeMillis());
                    serviceIntent.putExtra("com.mivorio.dev455392.app972920.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(serviceIntent);
                }
            }
        }
    }

    public final boolean hasItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(final String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getFilePath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Starts a MERGE_AND_DELETE load of another cache file unless preferences mark it not found or
     * it is the current file; the loader receiver then calls mergeLoaded. A null name throws
     * NullPointerException.
     */
    public final void loadForMerge(final String mergeFileName) {
        boolean notFound = false;

        if (mergeFileName.length() > 0) {
            if (mergeFileName.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + mergeFileName, false);
                }
            }
            if (!notFound) {
                if (!mergeFileName.equals(currentFileName)) {
                    final Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev455392.app972920.extra.FILENAME", mergeFileName);
                    loadIntent.putExtra("com.mivorio.dev455392.app972920.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(AudioCacheService.this);
    }

    /**
     * Sets up broadcasting, the notification channel, the current map and the four receivers. Each
     * receiver is created and registered only if it is not already present.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O. The low-importance 'audio_cache' channel is
        // the one getNotificationBuilder posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally supplies a map. This step replaces a null or the shared
        // EMPTY map, so that the status listener below is attached to a real map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            // Create the receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app972920.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev455392.app972920.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev455392.app972920.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev455392.app972920.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app972920.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // Create the receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app972920.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app972920.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app972920.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting savingFile here, and loadingFile below, clears any in-flight marker
                // when the receivers are registered.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Create the receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app972920.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app972920.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev455392.app972920.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app972920.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Create the receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app972920.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app972920.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app972920.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late result touches cacheMap after it is set to
     * null. saveIfChanged must run before cacheMap is cleared, because startSaver registers and
     * saves that map. The listeners are then detached, so the registered map no longer calls into
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start requests by action; START and SET_ITEM do nothing beyond keeping the
     * service started. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev455392.app972920.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev455392.app972920.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName. If that is empty too,
            // startSaver ignores the request.
            String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED, the save happens only when hasUnsavedChanges is true;
            // otherwise it is unconditional. Either way, startSaver still skips a name that is
            // already being saved.
            if (intent.getBooleanExtra("com.mivorio.dev455392.app972920.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveFile(fileName);
                }
            } else {
                saveFile(fileName);
            }
        } else if (action.equals("com.mivorio.dev455392.app972920.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev455392.app972920.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev455392.app972920.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev455392.app972920.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev455392.app972920.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev455392.app972920.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
