package com.torlaro.songs.ikhits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback, on the main thread, whether
 * every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // Every path is tried even after one fails, and a path with no file counts as a
            // failure. With no paths the result is true.
            if (!new File(path).delete()) result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, after the deletes.
        callback.onDeleted(result);
    }
}
