/*
 * Deletes the given paths on a background thread and hands one overall result to the callback on
 * the main thread. The result is false only if some file is still there after its delete failed.
 */
package com.velvinia.instrumentalmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread
 */

public class FileDeleter extends AsyncTask<String, Void, Boolean>
    {
    public interface DeleteCallback
        {
        void didDelete(boolean success);
        }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
        {
        this.callback = callback;
        }

    @Override protected Boolean
    doInBackground(String... paths)
        {
        boolean success = true;
        for(String path : paths)
            {
            File file = new File(path);
            // A path that was already gone counts as deleted.
            if(!file.delete() && file.exists()) success = false;
            }
        return success;
        }

    @Override protected void
    onPostExecute(Boolean success)
        {
        if(callback != null) callback.didDelete(success);
        }
    }
