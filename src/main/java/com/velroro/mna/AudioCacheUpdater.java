package com.velroro.mna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one:
 * KEY is marked cached and DOWNLOADED at PATH in AUDIO_CACHE_FILENAME, whose map is taken from
 * memory or else from the file, and the file is saved. It then broadcasts SAVED with the extras
 * it was given, or ERROR with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.velroro.mna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) { return; }
        String filename = intent.getStringExtra("com.velroro.mna.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velroro.mna.extra.KEY");
        Intent result_intent = new Intent("com.velroro.mna.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) { cacheMap = AudioCacheMap.load(this, filename); }
            cacheMap.setFilePath(key, intent.getStringExtra("com.velroro.mna.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.save(this, filename);
            result_intent.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            result_intent.setAction("com.velroro.mna.AudioCacheUpdater.broadcast.ERROR");
            result_intent.putExtra("com.velroro.mna.extra.KEY", key);
        }
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result_intent);
    }
}
