package com.velroro.mna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file FILENAME into a map and stores it with
 * {@link AudioCacheService#putCacheMap}, then broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each
 * broadcast gives back the MERGE_AND_DELETE flag that the load was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String filename = intent.getStringExtra("com.velroro.mna.extra.FILENAME");
        String event;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result_intent = new Intent("com.velroro.mna.AudioCacheLoader.broadcast." + event);
        result_intent.addCategory(Intent.CATEGORY_DEFAULT);
        result_intent.putExtra("com.velroro.mna.extra.FILENAME", filename);
        result_intent.putExtra("com.velroro.mna.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velroro.mna.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result_intent);
    }
}
