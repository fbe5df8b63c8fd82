package com.mivorio.dev455392.app972920;

/**
 * One entry of the audio cache map: the state of a track's download or playback, whether its
 * file is kept in the cache, the path of that file and the track's saved position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** The path of the cached file, "" before one is chosen. */
    public String fileName = "";
    public int progress;

    /**
     * The entry handed out for an unknown key; it holds no file.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
