package com.velroro.mna;

import android.app.PendingIntent;

/**
 * What a bound client may ask of {@link AudioCacheService}. Keys are the URLs of the cached
 * files.
 */
public interface AudioCacheControl {
    boolean downloadWithDefaults(String from_uri);

    boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

    /** Whether the map holds an entry for the key, cached or not. */
    boolean hasItem(String key);

    /** Whether the key's file has been downloaded. */
    boolean isCached(String key);

    CacheItem getItem(String key);

    String getFilePath(String key);

    String getCacheFileName(String key);

    String getCacheDirectory();

    boolean delete(String key);

    void setProgress(String key, int progress_percent);

    void setProgressWithStatus(String key, int progress_percent, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    void setStatus(String key, CacheItem.CacheStatus status);
}
