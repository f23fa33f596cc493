/*
 * Gives the cache settings as static methods: offline files follow the storage's availability, and
 * automatic downloading is always on.
 */
package com.velvinia.instrumentalmusic;

/**
 * The cache settings the screens' cache pass follows
 */

final class CachePrefs
    {
    /**
     * Private, so the class only serves its static methods.
     */
    private CachePrefs()
        {
        }

    static boolean
    keepOffline()
        {
        // downloaded files are kept for offline play while the storage that holds them is there
        return StorageUtils.isAvailable();
        }

    static boolean
    autoDownload()
        {
        // downloads still queued from before are started again
        return true;
        }
    }
