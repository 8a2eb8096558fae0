package com.callera.nissasabyanfull;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, so at least one must be given. False also covers a file
        // that did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread.
        callback.onDeleteResult(result);
    }
}
