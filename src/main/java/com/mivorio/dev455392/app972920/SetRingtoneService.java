/*
 * Handles each start intent on the IntentService's worker thread. It reads the item, folder and
 * type extras, picks the public folder, opens the source stream, copies it, replaces any
 * MediaStore row for the target path with a new one, and sets that row as the default. The result
 * starts as ERROR and becomes RINGTONE_SET only after a non-null insert. So a caught IOException
 * or SecurityException, or a null insert, still sends ERROR. The action sent is PREFIX followed by
 * the result word.
 */
package com.mivorio.dev455392.app972920;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default sound of a type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM): copies its file, a bundled asset or the cached download of a remote track, to the
 * shared folder for that type, registers the copy with MediaStore and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET or ERROR locally when done.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespace for the intent extra keys and for the two broadcast actions; a receiver listens
     * for PREFIX + "RINGTONE_SET" and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev455392.app972920.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService names its worker thread with this string.
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // The folder is used only for assets; null or empty means the asset lies at the top level
        // under item.uri.
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // The copy keeps the source's last path segment, e.g. an item uri of sounds/bell.wav
            // gives bell.wav.
            String name = new File(item.uri).getName();
            // Notification and alarm get their own folders; any other type, ringtone included,
            // goes to the ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is not checked; a folder that cannot be made shows up as an
            // IOException from copy, which ends in ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            InputStream in;
            // E.g. folder Audio532035 and uri bell.wav open the asset Audio532035/bell.wav.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                // the downloaded copy of a remote track, in the cache map the pages share
                AudioCacheMap cacheMap = AudioCacheService.getMap("audio_cache.dat");
                // getMap may give null, and an uncached track has no file; both end in the ERROR
                // broadcast.
                if (cacheMap == null || !cacheMap.isCached(item.uri)) {
                    throw new FileNotFoundException(item.uri + " is not downloaded");
                }
                in = new FileInputStream(cacheMap.getPath(item.uri));
            }
            // copy closes this stream too, on success and on failure.
            copy(in, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type comes from the file's extension, e.g. bell.wav gives wav and whatever
            // MimeTypeMap maps it to; an unknown extension stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one flag is true for the three known types; for any other type all three are
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before under the same path is registered afresh
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // insert may give null; then no default is set and ERROR is sent.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // Without the permission to write system settings this throws SecurityException,
                // which is caught and ends in ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        // Sent after the catch, so success and each caught failure both end in one broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    /**
     * An existing file is overwritten from its start. The try-with-resources closes the output and
     * then the input, also when a read or write throws. The loop stops once read returns 0 or
     * less.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
