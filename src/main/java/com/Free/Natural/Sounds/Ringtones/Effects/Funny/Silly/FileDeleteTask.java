/*
 * doInBackground deletes each path in turn, and onPostExecute hands the combined result to the
 * callback on the main thread.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Non-short-circuit &= keeps deleting after a failure. A path that is already gone
            // counts as a failure, and no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A cancelled task skips onPostExecute, so the callback is not called.
        this.callback.onDeleteFinished(success);
    }
}
