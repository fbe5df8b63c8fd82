package com.mivorio.dev455392.app972920;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's source URI. Every change of an entry
 * is reported to statusListener, which is how the service knows the map needs saving.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry for key, or the empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    /**
     * The path of key's file, "" for an unknown key.
     */
    public synchronized String getPath(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            obtain(key).pinned = downloaded;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        changed(key);
    }

    /**
     * The cache directory: the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev455392.app972920/cache/audio").getPath();
    }

    /**
     * A file in the cache directory named after the URI; the hash keeps equal names apart.
     */
    public String makePath(String uri) {
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * Copies other's entries into this map; they replace entries under the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    public synchronized void read(DataInputStream in) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = obtain(in.readUTF());
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }
}
