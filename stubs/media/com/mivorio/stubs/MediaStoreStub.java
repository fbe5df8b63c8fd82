package com.mivorio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the device's media provider (MediaStore), which Robolectric lacks: keeps the rows
 * inserted in memory, deletes them by "column=?", and answers a row's MIME type, which
 * RingtoneManager checks before it takes a sound. Register it with
 * Robolectric.setupContentProvider(MediaStoreStub.class, MediaStoreStub.AUTHORITIES).
 */
public class MediaStoreStub extends ContentProvider {
    /** "media", and the form with the user id that RingtoneManager asks. */
    public static final String AUTHORITIES = MediaStore.AUTHORITY + ";0@" + MediaStore.AUTHORITY;

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.put(nextId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String column = selection.substring(0, selection.indexOf('=')).trim();
        int count = 0;
        for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
            if (selectionArgs[0].equals(it.next().getAsString(column))) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
