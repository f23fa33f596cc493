/*
 * On the IntentService worker thread, runs in the foreground with a notification on the
 * "audio_cache" channel. It looks up the map AudioCacheService registered under the file name and
 * writes it with AudioCacheMap.write into the app's private files. It then sends a local broadcast
 * ending in SAVED, CANCELLED or ERROR, with the file name. Finally it leaves the foreground and
 * removes the notification.
 */
package com.velvinia.instrumentalmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files
 */

public class AudioCacheSaver extends IntentService
    {
    public AudioCacheSaver()
        {
        super("AudioCacheSaver");
        }

    @Override protected void
    onHandleIntent(Intent intent)
        {
        // started as a foreground service, so it shows a notification while it writes
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String result = "SAVED";
        if(cache == null)
            {
            // nothing registered under the name: nothing to save
            result = "CANCELLED";
            }
        else
            {
            try
                {
                // MODE_PRIVATE replaces any earlier file, so a write that fails partway leaves a
                // shortened file for the loader to read.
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
            catch(IOException | IllegalArgumentException e)
                {
                // Failures while opening, writing or closing the file all give the same result.
                result = "ERROR";
                }
            }
        Intent i = new Intent("com.velvinia.instrumentalmusic.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        // Runs after the broadcast on every path, so the notification is removed even when nothing
        // was saved.
        stopForeground(true);
        }
    }
