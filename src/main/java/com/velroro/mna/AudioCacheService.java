/*
 * Keeps an in-memory audio cache map for one named cache file at a time, and drives worker
 * services by starting them with intents and reacting to the local broadcasts they send back. A
 * download marks the item QUEUED, gives it a file path, starts FileDownloader, records the URL as
 * pending and counts it in activeDownloadCount; FileDownloaderReceiver then updates the item,
 * fires autoplay, uncounts it, and at zero saves if needed and leaves the foreground. Saves and
 * loads go through AudioCacheSaver and AudioCacheLoader; savingFileName and loadingFileName block
 * duplicates, and a load asked for during a save waits in pendingLoadFileName. Every status change
 * stamps lastActivityTime, and comparing it with lastSaveTime decides whether a save is due.
 */
package com.velroro.mna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that hosts the {@link AudioCacheMap} and coordinates all
 * child services: {@link FileDownloader}, {@link AudioCacheSaver},
 * {@link AudioCacheLoader}, and {@link AudioCacheUpdater}.
 *
 * <p>Notification policy: {@link #startForeground} is called whenever any
 * task starts. {@link #stopForeground} is called only when the last task
 * in a batch finishes.</p>
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Registry of maps keyed by cache file name. It is null until the first putCacheMap, so
     * getCacheMap returns null before then. It is a ConcurrentHashMap, which rejects null keys and
     * values, so putCacheMap filters both. startSaver publishes the map here before starting the
     * saver, and switchCacheFile and mergeAndDelete read it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that activeMap belongs to. It is empty until switchCacheFile sets it.
     * download stamps it on each request as AUDIO_CACHE_FILENAME, so the downloader's replies can
     * be matched to the file that was current when they were asked for.
     */
    String currentFileName = "";
    /**
     * File whose load is in flight, or empty when none is. loadCache sets it and the loader
     * replies clear it, so a second request for the same file is ignored meanwhile. It stays null
     * until onCreate registers the loader receiver, and equals(null) is simply false.
     */
    private String loadingFileName;
    /**
     * Non-empty while a save is in flight. loadCache defers loads while it is set, and saver
     * replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Stamped by every status change and after each successful load. A value newer than
     * lastSaveTime means there are unsaved changes.
     */
    private long lastActivityTime;
    /**
     * Set from savingStartTime when a save succeeds. Example: a save starts at t=100, a status
     * changes at t=150, and SAVED arrives. lastSaveTime becomes 100, which is less than 150, so
     * the change still counts as unsaved.
     */
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Downloads holding the foreground notification. Only startForeground increments it. Each
     * reply for one of our downloads decrements it, clamping at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /** Broadcast manager for all inter-component communication. */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only while it is registered. onCreate registers a receiver only
     * when it is null, and onDestroy unregisters it and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Tracks downloads that are still in progress. */
    private Set<String> pendingUrls;

    /**
     * When non-null, receives every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalStatusListener;

    /**
     * A load that was requested while a save ran. Empty means there is none. The saver receiver
     * starts it after SAVED, CANCELLED or ERROR.
     */
    private String pendingLoadFileName = "";

    // =========================================================================
    // AudioCacheControl binder methods
    // =========================================================================

    /**
     * Downloads a URL into the cache.
     *
     * @param from_uri the source URL
     * @return true if the download was queued, is already pending or the file is already cached
     */
    @Override
    public final boolean downloadWithDefaults(String from_uri) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return download(from_uri, false, false, null);
    }

    /**
     * Downloads a URL into the cache with full options.
     *
     * @param from_uri the source URL
     * @param overwrite whether to overwrite an existing cached file
     * @param autoplay whether to autoplay after download
     * @param autoplay_intent the PendingIntent to send when autoplay fires
     * @return true if the download was queued, is already pending or the file is already cached
     */
    @Override
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        // A URL that is already handed to the downloader returns true before any other check. It
        // is not queued or counted twice.
        if (isPending(from_uri)) { return true; }
        // activeMap is null after onDestroy. A null or empty URL is refused.
        if (activeMap == null || from_uri == null || from_uri.length() <= 0) { return false; }
        // When the item is cached and its file still exists, no download happens and the
        // foreground is not touched. If the file has vanished, the code falls through and
        // downloads it again.
        if (!overwrite && activeMap.isCached(from_uri)) {
            String path = activeMap.getFilePath(from_uri);
            if ((new File(path)).exists()) {
                activeMap.setStatus(from_uri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(from_uri, path);
                return true;
            }
        }
        // When no connection is reported, the method returns false and leaves the item's status
        // unchanged.
        if (ConnectivityChecker.isAvailable()) {
            // The download notification is shown and counted only for a download that is handed to
            // FileDownloader, whose reply uncounts it, and it is up while that download starts.
            startForeground(getNotificationBuilder().setContentText("").build());
            // Setting the status goes through internalStatusListener, which stamps
            // lastActivityTime, so the queued item makes the map count as unsaved.
            activeMap.setStatus(from_uri, CacheItem.CacheStatus.QUEUED);
            (new File(activeMap.getDirectory())).mkdirs();
            String to_path = activeMap.newFilePath(from_uri);
            activeMap.setFilePath(from_uri, to_path);
            Intent download_intent = new Intent(this, FileDownloader.class);
            download_intent.putExtra("com.velroro.mna.extra.FROM_URI", from_uri);
            download_intent.putExtra("com.velroro.mna.extra.TO_PATH", activeMap.getFilePath(from_uri));
            download_intent.putExtra("com.velroro.mna.extra.ACCEPT_HEADER", "audio/*");
            download_intent.putExtra("com.velroro.mna.extra.AUTOPLAY", autoplay);
            // The receiver compares this against currentFileName to tell replies for the current
            // file from those for a file that was switched away from.
            download_intent.putExtra("com.velroro.mna.extra.AUDIO_CACHE_FILENAME", currentFileName);
            download_intent.putExtra("com.velroro.mna.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplay_intent != null) { download_intent.putExtra("com.velroro.mna.extra.AUTOPLAY_INTENT", autoplay_intent); }
            // The overwrite parameter only decides whether the cached-file check above is skipped.
            // The downloader itself is always sent false.
            download_intent.putExtra("com.velroro.mna.extra.OVERWRITE", false);
            // Responses of type text/html are listed as unacceptable to the downloader, so a page
            // returned instead of audio does not land in the cache.
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            download_intent.putStringArrayListExtra("com.velroro.mna.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(download_intent);
            // The URL is marked pending right after the start request. The DOWNLOADING reply adds
            // it again, which has no effect on a set.
            addPendingUrl(from_uri);
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean hasItem(String key) {
        // The lookups below fall back to false, CacheItem.empty() or an empty string when there is
        // no active map, as after onDestroy.
        if (activeMap != null) { return activeMap.hasItem(key); }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isCached(String key) {
        if (activeMap != null) { return activeMap.isCached(key); }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final CacheItem getItem(String key) {
        if (activeMap != null) { return activeMap.getItem(key); }
        return CacheItem.empty();
    }

    /** {@inheritDoc} */
    @Override
    public final String getFilePath(String key) {
        if (activeMap != null) { return activeMap.getFilePath(key); }
        return "";
    }

    /** {@inheritDoc} */
    @Override
    public final String getCacheFileName(String key) {
        if (activeMap != null) { return activeMap.getFileName(key); }
        return "";
    }

    /** {@inheritDoc} */
    @Override
    public final String getCacheDirectory() {
        if (activeMap != null) { return activeMap.getDirectory(); }
        return "";
    }

    /** {@inheritDoc} */
    @Override
    public final boolean delete(final String key) {
        // Returns false for a missing map or an empty key, when no connection is reported, or when
        // the item is not cached.
        if (activeMap == null || key == null || key.length() <= 0) { return false; }
        if (!ConnectivityChecker.isAvailable()) { return false; }
        if (!activeMap.isCached(key)) { return false; }
        final String path = activeMap.getFilePath(key);
        // With an empty path the method returns true and leaves the item unchanged.
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                // The delete runs asynchronously, so true here means the delete was started, not
                // that it finished. The callback later uncaches the item, sets it to READY and
                // broadcasts DELETED. On failure it broadcasts an error naming the path, and the
                // item stays cached.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean result) {
                        if (result) {
                            activeMap.setCached(key, false);
                            activeMap.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the item is just uncached with no DELETED
                // broadcast.
                activeMap.setCached(key, false);
                activeMap.setStatus(key, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final void setProgress(String key, int progress_percent) {
        // These setters delegate to the active map. Status changes made through them reach
        // internalStatusListener and so are broadcast and mark the map unsaved.
        if (activeMap != null) { activeMap.setProgress(key, progress_percent); }
    }

    /** {@inheritDoc} */
    @Override
    public final void setProgressWithStatus(String key, int progress_percent, CacheItem.CacheStatus status) {
        if (activeMap != null) { activeMap.setProgressWithStatus(key, progress_percent, status); }
    }

    /** {@inheritDoc} */
    @Override
    public final void setItemFlag(String key, boolean flag) {
        // The flag is stored as the item's cached state.
        if (activeMap != null) { activeMap.setCached(key, flag); }
    }

    /** {@inheritDoc} */
    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (activeMap != null) { activeMap.setStatus(key, status); }
    }

    // =========================================================================
    // Service lifecycle
    // =========================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because every receiver registration and broadcast below uses
        // broadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need a notification channel. Its id matches the one
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map at construction. This replaces it only if it is
        // null or the shared EMPTY map.
        if (activeMap == null || activeMap == AudioCacheMap.EMPTY) {
            activeMap = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);
        }
        // Attaching the listener here is what turns map status changes into broadcasts and into
        // lastActivityTime stamps.
        activeMap.statusListener = internalStatusListener;

        // The receiver is registered only once. It listens for the downloader's five reply
        // actions.
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.velroro.mna.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.velroro.mna.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.velroro.mna.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.velroro.mna.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.velroro.mna.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, f);
        }
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.velroro.mna.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.velroro.mna.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.velroro.mna.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, f);
            // savingFileName starts empty together with the saver receiver's registration.
            // loadingFileName below is set the same way.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.velroro.mna.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.velroro.mna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.velroro.mna.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.velroro.mna.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, f);
            loadingFileName = "";
        }

        // The updater's replies are handled by AudioCacheUpdaterReceiver. That is where downloads
        // finished for a non-current file are uncounted.
        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.velroro.mna.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.velroro.mna.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.velroro.mna.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, f);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only starts the service, and any action not handled below does nothing.
        // START_NOT_STICKY means the system is not asked to recreate the service after it is
        // killed.
        if (action.equals("com.velroro.mna.AudioCache.action.START")) { return Service.START_NOT_STICKY; }
        else if (action.equals("com.velroro.mna.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
            // A missing file name falls back to currentFileName. If both are empty, startSaver
            // returns without doing anything.
            if (filename == null || filename.length() == 0) { if (currentFileName != null && currentFileName.length() > 0) { filename = currentFileName; } }
            boolean only_if_changed = intent.getBooleanExtra("com.velroro.mna.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when lastActivityTime is newer than
            // lastSaveTime.
            if (!only_if_changed || hasUnsavedChanges()) { saveCache(filename); }
        } else if (action.equals("com.velroro.mna.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
            if (filename == null || filename.length() == 0) { if (currentFileName != null && currentFileName.length() > 0) { filename = currentFileName; } }
            // Another file becomes current, and switchCacheFile loads it. The current file is
            // loaded again.
            if (filename != null && !filename.equals(currentFileName)) { switchCacheFile(filename, false); } else { loadCache(filename); }
        } else if (action.equals("com.velroro.mna.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.velroro.mna.AudioCache.action.DOWNLOAD")) {
            // The download's boolean result is ignored here. Failures show up only as a missing
            // start or as later error broadcasts.
            download(intent.getStringExtra("com.velroro.mna.extra.FROM_URI"),
                    intent.getBooleanExtra("com.velroro.mna.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.velroro.mna.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.velroro.mna.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.velroro.mna.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.velroro.mna.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can reach the service while it is torn
        // down.
        if (downloaderReceiver != null) { broadcastManager.unregisterReceiver(downloaderReceiver); downloaderReceiver = null; }
        if (saverReceiver != null) { broadcastManager.unregisterReceiver(saverReceiver); saverReceiver = null; savingFileName = ""; }
        if (loaderReceiver != null) { broadcastManager.unregisterReceiver(loaderReceiver); loaderReceiver = null; loadingFileName = ""; }
        if (updaterReceiver != null) { broadcastManager.unregisterReceiver(updaterReceiver); updaterReceiver = null; }
        // This has to run before activeMap is nulled, because startSaver ignores a null map. The
        // map was published in cacheMaps before the saver started.
        saveIfChanged();
        // The listeners are detached because the map can stay reachable through cacheMaps after
        // this service is gone.
        if (activeMap != null) { activeMap.statusListener = null; activeMap.deleteListener = null; }
        activeMap = null;
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service as its AudioCacheControl.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Passing a null map removes the entry, and an empty name is ignored. Publishing under a name
     * replaces any earlier map stored under it.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) { return; }
        if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>(); }
        if (cacheMap != null) { cacheMaps.put(filename, cacheMap); } else { cacheMaps.remove(filename); }
    }

    /**
     * Writes the boolean key "notfound_" plus the file name, such as "notfound_a.cache", into the
     * private preferences file AudioCacheService. apply writes the change to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) { SharedPreferences.Editor editor = prefs.edit(); if (editor != null) { editor.putBoolean("notfound_" + filename, true); editor.apply(); } }
    }    

    /** Counts a started task and shows the foreground download notification. */
    private void startForeground(Notification notification) {
        // Each call adds one to the count and shows the notification under the same id, so
        // repeated starts update one notification.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores an empty name, a null map, or a file that is already being saved. Starting a save
     * for a different file while one runs replaces savingFileName, so the first file's reply no
     * longer matches.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) { return; }
        if (cacheMap == null) { return; }
        if (filename.equals(savingFileName)) { return; }
        Intent saver_intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is published in cacheMaps under that
        // name before the saver starts.
        putCacheMap(filename, cacheMap);
        saver_intent.putExtra("com.velroro.mna.extra.FILENAME", filename);
        savingFileName = filename;
        // Becomes lastSaveTime when SAVED arrives, so changes made after this instant still count
        // as unsaved.
        savingStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, saver_intent);
    }

    /**
     * Handles a load flagged MERGE_AND_DELETE. The current file is refused, and a name with no map
     * in cacheMaps returns false. Otherwise the loaded map gets this service's listeners, calls
     * merge with the active map, becomes the active map and is stored under currentFileName. The
     * source file is then deleted, marked not found, and dropped from cacheMaps.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0) { return false; }
        if (filename.equals(currentFileName)) { return false; }
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap != null) {
            cacheMap.deleteListener = mapDeleteListener; cacheMap.statusListener = internalStatusListener; if (cacheMap != activeMap) { if (activeMap != null) { cacheMap.merge(activeMap); } } activeMap = cacheMap; putCacheMap(currentFileName, activeMap);
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete result is ignored.
            File cache_file = getFileStreamPath(filename);
            final String path = cache_file.getAbsolutePath();
            if (cache_file.exists()) { new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {

                        }
                    }).execute(path); }
            // The not-found flag is written right away, even while the asynchronous delete may
            // still be running.
            markNotFound(this, filename);
            if (cacheMaps != null) { cacheMaps.remove(filename); }
            return true;
        }
        return false;
    }

    /**
     * Saves the active map under currentFileName. If that name is empty, startSaver ignores the
     * request.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            return;
        }
        startSaver(currentFileName, activeMap);
    }

    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent cached_intent = new Intent();
        cached_intent.setAction("com.velroro.mna.AudioCache.broadcast.ALREADY_IN_CACHE");
        cached_intent.addCategory(Intent.CATEGORY_DEFAULT);
        cached_intent.putExtra("com.velroro.mna.extra.FROM_URI", from_uri);
        cached_intent.putExtra("com.velroro.mna.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(cached_intent);
    }

    private boolean hasUnsavedChanges() { return lastActivityTime > lastSaveTime; }    

    /**
     * Returns null for an empty name, before any map has been published, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) { return null; }
        return (cacheMaps != null ? cacheMaps.get(filename) : null);
    }

    /**
     * Built once and then reused. Progress updates change the same builder, which is why download
     * resets the content text to an empty string. The notification is ongoing and alerts only
     * once, so frequent progress updates make no repeated sound or peek.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: "/data/a/song.mp3" gives "song.mp3". A backslash is looked for only when there is
     * no forward slash, so "a\b/c" gives "c". A string with no separator comes back whole, and
     * null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) { return ""; }
        int slash = path.lastIndexOf('/');
        if (slash < 0) { slash = path.lastIndexOf('\\'); }
        if (slash >= 0) { path = path.substring(slash + 1); }
        return path;
    }



    private void addPendingUrl(String url) {
        // The set is created on first use. Receivers set it back to null once it empties, which is
        // why isPending checks for null.
        if (pendingUrls == null) { pendingUrls = new android.support.v4.util.ArraySet<String>(); }
        pendingUrls.add(url);
    }

    /**
     * Saves the active map under the given name, even if that name differs from currentFileName.
     */
    final void saveCache(String filename) { startSaver(filename, activeMap); }

    // =========================================================================
    // Cache map delete listener
    // =========================================================================

    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        // Maps report the outcome of deleting an item's file here. Success broadcasts DELETED, and
        // failure broadcasts ERROR with a message naming the path.
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapDeleteListener is already assigned when this
     * runs. Moving this line above it would pass null. The status listener is attached later, in
     * onCreate.
     */
    AudioCacheMap activeMap = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);

    // =========================================================================
    // Internal status listener
    // =========================================================================

    private StatusListener internalStatusListener = new StatusListener() {
        // Each change marks the map unsaved by stamping lastActivityTime. It then broadcasts
        // STATUS_CHANGE with the enum name and the item key, and last forwards the change to
        // externalStatusListener.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent status_intent = new Intent();
            status_intent.setAction("com.velroro.mna.AudioCache.broadcast.STATUS_CHANGE");
            status_intent.addCategory(Intent.CATEGORY_DEFAULT);
            status_intent.putExtra("com.velroro.mna.extra.STATUS", status.name());
            status_intent.putExtra("com.velroro.mna.extra.FILE", key);
            broadcastManager.sendBroadcast(status_intent);
            if (externalStatusListener != null) { externalStatusListener.onStatusChanged(key, status); }
        }
    };

    // =========================================================================
    // Broadcast helpers
    // =========================================================================

    final void broadcastLoaded(String filename) {
        // Each helper builds an intent with one action, CATEGORY_DEFAULT and its extras, and sends
        // it through LocalBroadcastManager, so only receivers in this app's process see it.
        Intent loaded_intent = new Intent();
        loaded_intent.setAction("com.velroro.mna.AudioCache.broadcast.LOADED");
        loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
        loaded_intent.putExtra("com.velroro.mna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loaded_intent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelled_intent = new Intent();
        cancelled_intent.setAction("com.velroro.mna.AudioCache.broadcast.CANCELLED");
        cancelled_intent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled_intent.putExtra("com.velroro.mna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelled_intent);
    }

    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent downloaded_intent = new Intent();
        downloaded_intent.setAction("com.velroro.mna.AudioCache.broadcast.DOWNLOADED");
        downloaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded_intent.putExtra("com.velroro.mna.extra.FROM_URI", from_uri);
        downloaded_intent.putExtra("com.velroro.mna.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(downloaded_intent);
    }

    final void broadcastDeleted(String from_uri, String to_path) {
        Intent deleted_intent = new Intent();
        deleted_intent.setAction("com.velroro.mna.AudioCache.broadcast.DELETED");
        deleted_intent.addCategory(Intent.CATEGORY_DEFAULT);
        deleted_intent.putExtra("com.velroro.mna.extra.FROM_URI", from_uri);
        deleted_intent.putExtra("com.velroro.mna.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(deleted_intent);
    }

    /**
     * Used when no message is available. FILE is sent as an empty string and there is no
     * ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent error_intent = new Intent();
        error_intent.setAction("com.velroro.mna.AudioCache.broadcast.ERROR");
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_intent.putExtra("com.velroro.mna.extra.FILE", "");
        broadcastManager.sendBroadcast(error_intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent error_intent = new Intent();
        error_intent.setAction("com.velroro.mna.AudioCache.broadcast.ERROR");
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_intent.putExtra("com.velroro.mna.extra.ERROR_MESSAGE", message);
        error_intent.putExtra("com.velroro.mna.extra.FILE", filename);
        broadcastManager.sendBroadcast(error_intent);
    }

    /**
     * Returns false when the set is null, because receivers drop the set once it empties.
     */
    final boolean isPending(String url) { return (pendingUrls != null && url != null && pendingUrls.contains(url)); }

    /**
     * An empty name or a load already in flight for the same file is ignored. A load asked for
     * during a save is stored in pendingLoadFileName and started by the save's reply.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        if (filename.equals(loadingFileName)) { return; }
        // While a save runs, the load is held back, and the save's reply starts it.
        if (savingFileName != null && savingFileName.length() > 0) { pendingLoadFileName = filename; return; }
        Intent loader_intent = new Intent(this, AudioCacheLoader.class);
        loader_intent.putExtra("com.velroro.mna.extra.FILENAME", filename);
        // Set before the loader starts, so a repeated request is ignored until the loader answers.
        loadingFileName = filename;
        startService(loader_intent);
        // The pending slot is cleared when the load it held has now started.
        if (filename.equals(pendingLoadFileName)) { pendingLoadFileName = ""; }
    }

    /**
     * If no map is stored under the name, a fresh empty map with this service's listeners is
     * published and its load started. The LOADED reply then calls back here with merge_files true.
     * If a map is stored, it becomes active, and merge runs only when merge_files is set and it is
     * a different object from the current map. In both cases currentFileName changes last, so
     * later downloads carry the new name.
     */
    final void switchCacheFile(String cache_filename, boolean merge_files) {
        AudioCacheMap cacheMap = getCacheMap(cache_filename);
        if (cacheMap == null) {
            activeMap = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);
            activeMap.statusListener = internalStatusListener;
            putCacheMap(cache_filename, activeMap);
            loadCache(cache_filename);
        } else {
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = internalStatusListener;
            if (merge_files && activeMap != null && cacheMap != activeMap) { cacheMap.merge(activeMap); }
            activeMap = cacheMap;
        }
        currentFileName = cache_filename;
    }

    // =========================================================================
    // FileDownloaderReceiver
    // =========================================================================

    /**
     * Receives broadcasts from {@link FileDownloader} instances managed by this service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * is_current_file holds when the reply carries the file name that is current now. Each
         * action is acted on when the reply is for the current file or when its URL is an item of
         * the active map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intent_filename = intent.getStringExtra("com.velroro.mna.extra.AUDIO_CACHE_FILENAME");
            final boolean is_current_file = intent_filename != null
                    && intent_filename.equals(currentFileName);

            // Downloads that match the current map are added to the pending set even when download
            // did not add them, and their state is passed on as AudioCache DOWNLOADING.
            if ("com.velroro.mna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.velroro.mna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || activeMap.hasItem(from_uri)) {
                        String to_path = intent.getStringExtra("com.velroro.mna.extra.TO_PATH");
                        activeMap.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingUrl(from_uri);
                        broadcastDownloading(from_uri, to_path);
                    }
                }
            }
            if ("com.velroro.mna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.velroro.mna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || activeMap.hasItem(from_uri)) {
                        String to_path = intent.getStringExtra("com.velroro.mna.extra.TO_PATH");
                        // The item is marked cached before its status changes, so listeners told
                        // DOWNLOADED already see it as cached.
                        activeMap.setCached(from_uri, true);
                        activeMap.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.velroro.mna.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay_intent = (PendingIntent) intent.getParcelableExtra("com.velroro.mna.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                // A cancelled autoplay PendingIntent is ignored and the rest still
                                // runs.
                                try { autoplay_intent.send(); } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the URL is removed, because isPending would be false
                        // afterwards.
                        boolean was_ours = is_current_file || isPending(from_uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Only our own downloads are uncounted. At zero, a save is started if
                        // needed, and then stopForeground(true) removes the notification.
                        if (was_ours) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Example: a reply tagged old.cache arrives while new.cache is current.
                    // AudioCacheUpdater is started with the original extras plus the file name,
                    // key and path, and its SAVED reply broadcasts DOWNLOADED. If the key is also
                    // in the active map, the block above has already run too.
                    if (!is_current_file) {
                        String downloaded_to_path = intent.getStringExtra("com.velroro.mna.extra.TO_PATH");
                        if (intent_filename != null && !intent_filename.isEmpty()
                                && from_uri != null && !from_uri.isEmpty()
                                && downloaded_to_path != null && !downloaded_to_path.isEmpty()) {
                            Intent updater_intent = new Intent(
                                    "com.velroro.mna.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // Copying every extra carries AUTOPLAY and AUTOPLAY_INTENT along, so
                            // the updater's reply can fire autoplay.
                            updater_intent.putExtras(intent.getExtras());
                            updater_intent.putExtra("com.velroro.mna.extra.AUDIO_CACHE_FILENAME", intent_filename);
                            updater_intent.putExtra("com.velroro.mna.extra.KEY", from_uri);
                            updater_intent.putExtra("com.velroro.mna.extra.PATH", downloaded_to_path);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, updater_intent);
                        }
                    }
                }
            }
            // Example: total 5,000,000 and progress 1,250,000 show a bar at 25 percent, with the
            // saved file's name as the text. The values are cast to int for setProgress.
            if ("com.velroro.mna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.velroro.mna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || activeMap.hasItem(from_uri)) {
                        long progress_bytes = intent.getLongExtra("com.velroro.mna.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.velroro.mna.extra.TOTAL_BYTES", 0);
                        String to_path = intent.getStringExtra("com.velroro.mna.extra.TO_PATH");
                        String file_name = to_path != null ? fileNameOf(to_path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(file_name)
                                .setProgress((int)total_bytes, (int)progress_bytes, false)
                                .build();
                        // Uses the foreground notification's id, so the foreground notification
                        // itself is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The status always becomes CANCELLED for a matching item, but only the current file's
            // or pending downloads are uncounted. No AudioCache broadcast is relayed for a cancel.
            if ("com.velroro.mna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.velroro.mna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || activeMap.hasItem(from_uri)) {
                        activeMap.setStatus(from_uri, CacheItem.CacheStatus.CANCELLED);
                        if (is_current_file || isPending(from_uri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from_uri);
                                if (pendingUrls.isEmpty()) { pendingUrls = null; }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The downloader's message is relayed when it is present. Otherwise a generic ERROR
            // with an empty FILE is sent. Uncounting follows the same rule as for a cancel.
            if ("com.velroro.mna.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.velroro.mna.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || activeMap.hasItem(from_uri)) {
                        activeMap.setStatus(from_uri, CacheItem.CacheStatus.ERROR);
                        String error_msg = intent.getStringExtra("com.velroro.mna.extra.ERROR_MESSAGE");
                        if (error_msg != null && error_msg.length() > 0) { broadcastErrorMessage(from_uri, error_msg); }
                        else { broadcastError(); }
                        if (is_current_file || isPending(from_uri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from_uri);
                                if (pendingUrls.isEmpty()) { pendingUrls = null; }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies naming savingFileName are acted on, so replies for a save that was superseded
     * are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velroro.mna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Changes made while the save ran may be missing from the file, so they stay
                    // unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    // Cleared before the waiting load starts. Otherwise loadCache would see a save
                    // still running and defer the load again.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) { loadCache(pendingLoadFileName); pendingLoadFileName = ""; }
                }
            }
            // lastSaveTime stays unchanged on cancel and on error, so the changes still count as
            // unsaved and a later saveIfChanged retries them.
            if ("com.velroro.mna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) { loadCache(pendingLoadFileName); pendingLoadFileName = ""; }
                }
            }
            if ("com.velroro.mna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) { loadCache(pendingLoadFileName); pendingLoadFileName = ""; }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A reply flagged MERGE_AND_DELETE merges into the current map. A reply for the
            // current file swaps in the loaded map with merging. Any other reply only frees
            // loadingFileName.
            if ("com.velroro.mna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
                if (intent.getBooleanExtra("com.velroro.mna.extra.MERGE_AND_DELETE", false)) {
                    // On success lastActivityTime is stamped, so the merged map counts as unsaved,
                    // and LOADED is broadcast.
                    if (mergeAndDelete(filename)) { lastActivityTime = System.currentTimeMillis(); broadcastLoaded(filename); }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) { switchCacheFile(filename, true); if (filename.equals(pendingLoadFileName)) { pendingLoadFileName = ""; } lastActivityTime = System.currentTimeMillis(); broadcastLoaded(filename); loadingFileName = ""; }
                // A file that stopped being current while it loaded stays in cacheMaps for a later
                // switch, and its load no longer blocks loading it again.
                else if (filename != null && filename.equals(loadingFileName)) { loadingFileName = ""; }
            }
            // Cancelled loads are reported only for the file whose load is tracked.
            if ("com.velroro.mna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) { broadcastCancelled(filename); loadingFileName = ""; }
            }
            // A missing merge source is recorded as not found in preferences. A missing normal
            // load is reported as a generic error and frees the loading slot.
            if ("com.velroro.mna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
                if (intent.getBooleanExtra("com.velroro.mna.extra.MERGE_AND_DELETE", false)) { markNotFound(AudioCacheService.this, filename); }
                else if (filename != null && filename.equals(loadingFileName)) { broadcastError(); loadingFileName = ""; }
            }
            // Errors from merge-and-delete loads are ignored. Others are reported only for the
            // tracked load.
            if ("com.velroro.mna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
                if (!intent.getBooleanExtra("com.velroro.mna.extra.MERGE_AND_DELETE", false)) { if (filename != null && filename.equals(loadingFileName)) { broadcastError(); loadingFileName = ""; } }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Finishes a download that was handed over for a non-current file. Autoplay fires,
            // then DOWNLOADED is broadcast. If the key was pending, it is also removed from the
            // set and uncounted, with save and stopForeground at zero.
            if ("com.velroro.mna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velroro.mna.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.velroro.mna.extra.PATH");
                    if (intent.getBooleanExtra("com.velroro.mna.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay_intent = (PendingIntent) intent.getParcelableExtra("com.velroro.mna.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try { autoplay_intent.send(); }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    boolean was_ours = isPending(key);
                    if (was_ours) {
                        if (pendingUrls != null) { pendingUrls.remove(key); if (pendingUrls.isEmpty()) { pendingUrls = null; } }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) { activeDownloadCount = 0; saveIfChanged(); stopForeground(true); }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.velroro.mna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velroro.mna.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) { pendingUrls.remove(key); if (pendingUrls.isEmpty()) { pendingUrls = null; } }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) { activeDownloadCount = 0; saveIfChanged(); stopForeground(true); }
                }
            } else if ("com.velroro.mna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velroro.mna.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) { pendingUrls.remove(key); if (pendingUrls.isEmpty()) { pendingUrls = null; } }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) { activeDownloadCount = 0; saveIfChanged(); stopForeground(true); }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports DOWNLOADING for a URL that matches the current map.
     */
    final void broadcastDownloading(String from_uri, String to_path) {
        Intent downloading_intent = new Intent();
        downloading_intent.setAction("com.velroro.mna.AudioCache.broadcast.DOWNLOADING");
        downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
        downloading_intent.putExtra("com.velroro.mna.extra.FROM_URI", from_uri);
        downloading_intent.putExtra("com.velroro.mna.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(downloading_intent);
    }

    final void broadcastSaved(String filename) {
        Intent saved_intent = new Intent();
        saved_intent.setAction("com.velroro.mna.AudioCache.broadcast.SAVED");
        saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
        saved_intent.putExtra("com.velroro.mna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved_intent);
    }

    /**
     * The fixed size passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() { return 1024; }
}
