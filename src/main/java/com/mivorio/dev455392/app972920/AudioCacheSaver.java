package com.mivorio.dev455392.app972920;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files and answers SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app972920.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        boolean saved = false;
        try {
            saved = map != null && save(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev455392.app972920.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes beside the file first, so an interrupted save leaves the old file whole.
     */
    static boolean save(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File temp = context.getFileStreamPath(fileName + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
        return temp.renameTo(file);
    }

    /**
     * The quiet notification of the cache's helper services, on AudioCacheService's channel.
     */
    static void enterForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build());
    }
}
