package com.mivorio.dev455392.app972920;

/**
 * The audio cache as its clients see it (AudioCacheService implements it).
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
