package com.velroro.mna;

/**
 * One entry of an {@link AudioCacheMap}: the URL, the file it is cached in, whether that file
 * holds the whole download, and the entry's status and progress.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String filePath = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    public CacheItem(String url) { this.url = url; }

    /** What is given for a URL when there is no map to ask. */
    public static CacheItem empty() { return new CacheItem(""); }
}
