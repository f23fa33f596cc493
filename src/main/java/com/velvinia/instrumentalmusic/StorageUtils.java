/*
 * Reports the shared storage as available only while it is MEDIA_MOUNTED. A read-only mount,
 * removed media or missing media all give false.
 */
package com.velvinia.instrumentalmusic;

import android.os.Environment;

/**
 * The shared storage that holds the audio cache
 */

final class StorageUtils
    {
    private StorageUtils()
        {
        }

    static boolean
    isAvailable()
        {
        // files can be written only while the storage is mounted read-write
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
    }
