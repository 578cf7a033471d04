package com.velroro.mna;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by URL and kept in the order of their use. Past maxSize the
 * least recently used entry is dropped, and its file, if cached, is deleted.
 *
 * <p>The map is shared between the service's main thread and the child services' worker threads,
 * so every access is synchronized. Listeners are called outside the lock.</p>
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /** Holds nothing: with a size of 0 each entry added is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile FileDeleteListener deleteListener;

    /**
     * The map is built before its owner has a Context, so the directory is the temporary one,
     * which Android points at the app's cache directory.
     */
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) { return false; }
                CacheItem item = eldest.getValue();
                FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                if (item.cached) {
                    boolean result = new File(item.filePath).delete();
                    if (listener != null) { listener.onFileDeleted(item.url, item.filePath, result); }
                }
                return true;
            }
        };
    }

    public synchronized boolean hasItem(String key) { return items.containsKey(key); }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public String getFileName(String key) { return new File(getFilePath(key)).getName(); }

    public String getDirectory() { return directory; }

    /** A path in the directory that no other download uses, ending in the URL's file name. */
    public String newFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(directory, UUID.randomUUID() + "_" + name).getPath();
    }

    public synchronized void setFilePath(String key, String path) { item(key).filePath = path; }

    public synchronized void setCached(String key, boolean cached) { item(key).cached = cached; }

    public synchronized void setProgress(String key, int progress_percent) { item(key).progress = progress_percent; }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) { item(key).status = status; }
        StatusListener listener = statusListener;
        if (listener != null) { listener.onStatusChanged(key, status); }
    }

    public void setProgressWithStatus(String key, int progress_percent, CacheItem.CacheStatus status) {
        setProgress(key, progress_percent);
        setStatus(key, status);
    }

    /** Takes in the other map's entries. On the same URL the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) { others = new ArrayList<CacheItem>(other.items.values()); }
        synchronized (this) { for (CacheItem item : others) { items.put(item.url, item); } }
    }

    /** Writes the entries to a private file of the app, least recently used first. */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.url);
                out.writeUTF(item.filePath);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /** Reads what {@link #save} wrote. A file that isn't there throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.filePath = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(item.url, item);
            }
        }
        return map;
    }

    /** The entry for the key, added when the map doesn't hold it. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) { item = new CacheItem(key); items.put(key, item); }
        return item;
    }
}
