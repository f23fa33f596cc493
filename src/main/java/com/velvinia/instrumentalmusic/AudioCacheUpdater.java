/*
 * Records a finished download in a saved audio cache and reports the outcome. It takes the cache
 * map still registered in memory for the named file, or else reads one from that file. It then
 * marks KEY as downloaded and pinned at PATH and writes the whole map back to the file. The answer
 * is a local broadcast whose action ends in SAVED, CANCELLED or ERROR.
 */
package com.velvinia.instrumentalmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY into PATH in the cache file AUDIO_CACHE_FILENAME,
 * which need not be the service's current one. The result broadcast carries the request's extras.
 */

public class AudioCacheUpdater extends IntentService
    {
    public AudioCacheUpdater()
        {
        // Names the worker thread that runs onHandleIntent for each request, one request at a
        // time.
        super("AudioCacheUpdater");
        }

    @Override protected void
    onHandleIntent(Intent intent)
        {
        // started as a foreground service, so it shows a notification while it writes
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.KEY");
        String path = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.PATH");
        // Starts as SAVED and is replaced on the CANCELLED and ERROR paths; it becomes the last
        // part of the answer broadcast's action.
        String result = "SAVED";
        try
            {
            // A map still in memory is updated too, so a later save of it keeps the download.
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if(cache == null && getFileStreamPath(filename).exists())
                {
                // A map read from the file gets the default size and no second argument, and it
                // lives only for this request.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try
                    {
                    cache.read(in);
                    }
                finally
                    {
                    // Closed in finally, so a failed read still closes the stream; its exception
                    // then reaches the ERROR catch below.
                    in.close();
                    }
                }
            if(cache == null)
                {
                // the cache file is gone (merged and deleted): nothing to record into
                result = "CANCELLED";
                }
            else
                {
                // Path, pin and state are all set before the single write, so the file gets the
                // three changes together.
                cache.setItemPath(key, path);
                cache.setItemPinned(key, true);
                cache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
                // MODE_PRIVATE replaces the file's old contents with the whole map.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try
                    {
                    cache.write(out);
                    }
                finally
                    {
                    out.close();
                    }
                }
            }
        catch(IOException | IllegalArgumentException e)
            {
            // An IllegalArgumentException also ends in ERROR, so every request still gets an
            // answer broadcast.
            result = "ERROR";
            }
        Intent i = new Intent("com.velvinia.instrumentalmusic.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras into the answer, so a receiver can tell which KEY,
        // PATH and file the result is for.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        // The notification is removed only after the answer has been sent.
        stopForeground(true);
        }
    }
