package com.velroro.mna;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map that {@link AudioCacheService#getCacheMap} holds for FILENAME
 * to that file, then broadcasts SAVED, or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String event = "ERROR";
        if (cacheMap != null) {
            try { cacheMap.save(this, filename); event = "SAVED"; }
            catch (IOException e) { e.printStackTrace(); }
        }
        Intent result_intent = new Intent("com.velroro.mna.AudioCacheSaver.broadcast." + event);
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.velroro.mna.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result_intent);
    }

    /** Puts a service that writes a cache file in the foreground, on the cache's channel. */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }
}
