/*
 * Downloads one URL per request intent into a file on the IntentService worker thread, reporting
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED through local broadcasts that carry the
 * request's extras. Cancel intents are caught first in onStartCommand on the main thread, before
 * they are queued. There they either flag the running download through cancelled and the progress
 * listener, or add the URL to cancelledQueued so onHandleIntent skips it later. The fields url,
 * timestamp, cancelled, cancelSent and progressListener are shared between the main thread and the
 * worker, hence volatile.
 */
package com.mivorio.dev455392.app972920;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

    /**
     * Set by onHandleIntent for each download request, including ones it then skips, and read on
     * the main thread to decide whether a cancel targets the running download.
     */
    private volatile String url;
    /**
     * TIMESTAMP of that request; 0 means it had none, which turns off the age check for cancels.
     */
    private volatile long timestamp;
    /**
     * Set from the main thread by a matching cancel or by onDestroy, and checked by the worker
     * after downloadFile returns.
     */
    private volatile boolean cancelled;
    /** Set when a cancel intent sends CANCELLED for the running download itself. */
    private volatile boolean cancelSent;
    /** URLs whose queued download was cancelled before it started. */
    private final Set<String> cancelledQueued = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast from this
     * service goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Null until the first download, then replaced for each one in downloadFile; onStartCommand
     * and onDestroy set its cancelled flag so its next onProgress returns true.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        // The name given to IntentService names its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current listener so the download in flight reports
        // cancellation on its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel comes after the queued download it names, which has been skipped by now.
        if ("com.mivorio.dev455392.app972920.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Removing the URL here lets a later request for the same URL download normally again.
            cancelledQueued.remove(intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI"));
            return;
        }
        this.url = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI");
        // Defaults to 0, which onStartCommand treats as "no timestamp" and never compares.
        this.timestamp = intent.getLongExtra("com.mivorio.dev455392.app972920.extra.TIMESTAMP", 0);
        if (url != null && cancelledQueued.contains(url)) {
            return; // CANCELLED was sent when the cancel came
        }
        String toPath = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev455392.app972920.extra.UNACCEPTABLE_MIME_TYPES");
        // Absent extra means an existing target file is downloaded again.
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev455392.app972920.extra.OVERWRITE", true);

        if (url == null || toPath == null) { // Illegal arguments
            // url may be null here, so the ERROR broadcast can carry a null FROM_URI.
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Blocks the worker until the transfer ends; null means downloadFile already sent ERROR,
        // so nothing else is broadcast below for it.
        final File result = downloadFile(url, toPath, acceptHeader, unacceptable, overwriteExisting, intent);

        // A cancel can land from the main thread at any time during the download. Once set,
        // CANCELLED wins even if a file was returned; it is sent here unless the cancel intent
        // sent it already.
        if (cancelled) {
            if (!cancelSent) {
                broadcastCancelled(url, intent);
            }
            return;
        }

        // An existing file kept because overwrite was off also lands here, so DOWNLOADED is sent
        // without any DOWNLOADING or PROGRESS before it.
        if (result != null) { // Complete
            String to = result.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev455392.app972920.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Request extras are copied first so that FROM_URI and TO_PATH below override
                // them, with TO_PATH becoming the resolved absolute path even when the request
                // named a directory.
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", url);
            broadcast.putExtra("com.mivorio.dev455392.app972920.extra.TO_PATH", to);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev455392.app972920.FileDownloader.action.CANCEL")) {
                String from = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev455392.app972920.extra.TIMESTAMP", 0);
                boolean timestampOk = true;
                // Example: the running download has timestamp 1000; a cancel stamped 900 gives
                // timestampOk false, while one stamped 1200 or 0 is accepted. A stale cancel for
                // the running URL matches neither branch below and does nothing.
                if (timestamp != 0 && this.timestamp != 0) {
                    timestampOk = timestamp >= this.timestamp;
                }
                // A null FROM_URI cancels whatever is running, and an empty one never cancels.
                // Otherwise it cancels the running download if from is its url (unless the cancel is
                // older), else a queued one.
                if (from == null || (from.length() > 0 && from.equals(url) && timestampOk)) {
                    cancelSent = true; // first, so a worker that sees cancelled sees this too
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running url rather than from, so a cancel with a null FROM_URI
                    // names the download it stopped.
                    broadcastCancelled(url, intent);
                    stopSelf();
                } else if (from.length() > 0 && !from.equals(url)) {
                    // Not running yet: skipped when its turn comes
                    cancelledQueued.add(from);
                    broadcastCancelled(from, intent);
                }
            }
        }
        // Cancel intents are queued too, which is how they reach onHandleIntent after the requests
        // queued ahead of them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * ERROR_MESSAGE may be null when the caught exception had no message.
     */
    private void broadcastError(String from, String message, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app972920.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", from);
        broadcast.putExtra("com.mivorio.dev455392.app972920.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String from, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app972920.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            // A cancel intent may carry no extras at all
            broadcast.putExtras(request);
        }
        // Set after the copy so it replaces the cancel's own FROM_URI; for example, a null one
        // becomes the running url.
        broadcast.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", from);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Resolves the target file, keeps WiFi awake during the transfer, and returns the file, or
     * null after an IOException. The IllegalArgumentException thrown for an unguessable name is
     * not caught here.
     */
    private File downloadFile(String url, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimes,
                              boolean overwriteExisting, Intent request) {
        if (url == null || toPath == null) { // Illegal arguments
            return null;
        }

        File result = new File(toPath);
        // When toPath is a directory, the file becomes that directory plus the name URLUtil
        // guesses from the URL.
        if (result.isDirectory()) {
            // Use a file name guessed from the URL
            final String guess = URLUtil.guessFileName(url, null, null);
            if (guess == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, guess);
        }
        // Returns before any lock or broadcast, so the caller treats the existing file as a
        // completed download.
        if (!overwriteExisting && result.exists()) {
            return result; // Avoid unnecessary downloading
        }

        // Initialize WiFi lock
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire no
                // matter how many times it was called.
                wifiLock.setReferenceCounted(false);
                try {
                    // Prevent WiFi radio from turning off
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Carry on without the lock
                    e.printStackTrace();
                }
            }
            final String to = result.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev455392.app972920.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (request != null) {
                broadcast.putExtras(request.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", url);
            broadcast.putExtra("com.mivorio.dev455392.app972920.extra.TO_PATH", to);
            broadcastManager.sendBroadcast(broadcast);
            // Each download gets a fresh listener with a copy of the request. A cancel that
            // arrives before this assignment only sets the service's cancelled flag, which
            // onHandleIntent checks once the download returns.
            progressListener = new DownloadProgressListener(url, new Intent(request));
            Downloader.download(url, result, acceptHeader, unacceptableMimes, progressListener);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), request);
            return null;
        } finally {
            // isHeld guards the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and hands the cancel flag back to
     * Downloader as the return value of onProgress.
     */
    private final class DownloadProgressListener implements Downloader.DownloadListener {

        volatile boolean cancelled;

        private String fromUri;
        private Intent intent;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * Stays 0 until setTotalBytes is called, so PROGRESS can report a total of 0.
         */
        private long totalBytes;

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never under 2 MiB. Example: 100 MiB gives 5 MiB, 10
            // MiB gives 512 KiB and is raised to 2 MiB, and an unknown total of 0 gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent request = this.intent;
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev455392.app972920.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (request != null) {
                    broadcast.putExtras(request.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev455392.app972920.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev455392.app972920.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev455392.app972920.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }
}
