package com.velroro.mna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that fetches FROM_URI into TO_PATH on its worker thread. It answers with local
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each carrying back the extras that it
 * was started with.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String from_uri = intent.getStringExtra("com.velroro.mna.extra.FROM_URI");
        String to_path = intent.getStringExtra("com.velroro.mna.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velroro.mna.extra.UNACCEPTABLE_MIME_TYPES");
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            String accept = intent.getStringExtra("com.velroro.mna.extra.ACCEPT_HEADER");
            if (accept != null) { connection.setRequestProperty("Accept", accept); }
            int code = connection.getResponseCode();
            if (code >= 400) { throw new IOException("HTTP " + code + " " + connection.getResponseMessage()); }
            // The MIME type is compared without its parameters, so "text/html; charset=utf-8" is
            // text/html.
            String type = connection.getContentType();
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total_bytes = connection.getContentLength();
            long progress_bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to_path)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress_bytes += n;
                    Intent progress_intent = broadcastIntent(intent, "PROGRESS");
                    progress_intent.putExtra("com.velroro.mna.extra.PROGRESS_BYTES", progress_bytes);
                    progress_intent.putExtra("com.velroro.mna.extra.TOTAL_BYTES", total_bytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress_intent);
                }
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            Intent error_intent = broadcastIntent(intent, "ERROR");
            error_intent.putExtra("com.velroro.mna.extra.ERROR_MESSAGE", e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error_intent);
        } finally {
            if (connection != null) { connection.disconnect(); }
        }
    }

    private void broadcast(Intent intent, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, event));
    }

    /** An intent for the event that carries back every extra that the download was started with. */
    private static Intent broadcastIntent(Intent intent, String event) {
        Intent broadcast_intent = new Intent("com.velroro.mna.FileDownloader.broadcast." + event);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtras(intent);
        return broadcast_intent;
    }
}
