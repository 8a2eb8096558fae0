package com.callera.nissasabyanfull;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them were deleted.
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
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onDeleteResult(result);
    }
}
