package com.velroro.mna;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on it whether all of them were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) { result &= new File(path).delete(); }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) { callback.onComplete(result); }
    }
}
