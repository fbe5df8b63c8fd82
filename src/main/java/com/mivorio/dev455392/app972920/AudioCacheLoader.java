/*
 * Runs as an IntentService, so requests are handled one at a time off the main thread. Each
 * request reads one cache file into a fresh map, registers the map and broadcasts the outcome
 * locally, with the request's extras copied in.
 */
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
 * Reads a cache file from the app's files into a new map, registers it with AudioCacheService
 * under the file name and answers LOADED, FILE_NOT_FOUND or ERROR (echoing MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
        String result = "ERROR";
        // A missing or empty file name skips the read, and the answer is ERROR.
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = new AudioCacheMap(null);
                try {
                    // The stream is closed in the finally block even when read throws.
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                    // The map is registered only after a full read, so a failed read registers
                    // nothing.
                    AudioCacheService.registerMap(fileName, map);
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The result word ends the action, as in "...broadcast.LOADED".
        Intent broadcast = new Intent("com.mivorio.dev455392.app972920.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so a receiver can tell which file, and which flags
        // sent with it, the answer is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
