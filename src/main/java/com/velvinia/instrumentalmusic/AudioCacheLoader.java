/*
 * On the IntentService worker thread, opens the named file from the app's private files and reads
 * it into a new AudioCacheMap sized by AudioCacheService.defaultCacheSize. The map is registered
 * under the file name. A local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR
 * reports the outcome and carries the file name. Its merge flag is false when the starting intent
 * had none, and the receiver decides what to do with the loaded map.
 */
package com.velvinia.instrumentalmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files into a new cache map and registers it under
 * that name. MERGE_AND_DELETE is passed back in the result broadcast.
 */

public class AudioCacheLoader extends IntentService
    {
    public AudioCacheLoader()
        {
        super("AudioCacheLoader");
        }

    @Override protected void
    onHandleIntent(Intent intent)
        {
        String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");
        String result = "LOADED";
        try
            {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try
                {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cache.read(in);
                // The map is registered only after a complete read, so a file that fails partway
                // leaves nothing registered under its name.
                AudioCacheService.registerCache(filename, cache);
                }
            finally
                {
                in.close();
                }
            }
        catch(FileNotFoundException e)
            {
            // Caught before IOException, of which it is a subclass, so a missing file is reported
            // apart from a read failure.
            result = "FILE_NOT_FOUND";
            }
        catch(IOException | IllegalArgumentException e)
            {
            // IllegalArgumentException comes from a state name in the file that CacheState does
            // not know.
            result = "ERROR";
            }
        Intent i = new Intent("com.velvinia.instrumentalmusic.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.FILENAME", filename);
        i.putExtra("com.velvinia.instrumentalmusic.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velvinia.instrumentalmusic.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }
