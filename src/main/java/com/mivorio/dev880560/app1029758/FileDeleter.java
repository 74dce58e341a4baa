package com.mivorio.dev880560.app1029758;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the caller's thread and reports the result back on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; the result is false when the file was not deleted,
        // including when it does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the main thread; a cancelled task does not get here.
        callback.onDeleted(result);
    }
}
