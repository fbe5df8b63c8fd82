package com.mivorio.dev455392.app972920;

import android.os.Environment;

/**
 * The cache settings the app ships with, and whether the cache directory can be written.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * Downloaded files are kept in the cache and played from there.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Downloads left queued (for example by a restart) are started again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * The cache directory lies on external storage, which must be mounted read-write.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
