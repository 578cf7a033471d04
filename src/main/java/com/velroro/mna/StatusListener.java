package com.velroro.mna;

/** Hears of each status set on an entry of an {@link AudioCacheMap}. */
public interface StatusListener {
    /**
     * Called with the entry's key and the status just set on it.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
