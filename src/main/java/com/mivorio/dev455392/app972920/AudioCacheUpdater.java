package com.mivorio.dev455392.app972920;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (a file
 * other than the service's current one), saves it and answers SAVED or ERROR with the request's
 * extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.KEY");
        boolean saved = false;
        try {
            // The map registered under the name is kept in step; otherwise the file is read.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                File file = getFileStreamPath(fileName);
                if (file.exists()) {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                }
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev455392.app972920.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.save(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev455392.app972920.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
