/*
 * Declares the operations an audio cache offers its clients, most of them keyed by a file name or
 * URL, plus a listener for download state changes.
 */
package com.velvinia.instrumentalmusic;

import android.app.PendingIntent;

/**
 * What an audio cache offers its clients
 */

public interface CacheApi
    {
    interface StatusListener
        {
        /**
         * Receives an item's key and the CacheState it has just entered.
         */
        void downloadStateDidChange(String key, CacheItem.CacheState newState);
        }

    void setCurrentFile(String filename);
    String getCacheDirectory();
    boolean queueDownload(String uri);
    boolean downloadItem(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String from);
    boolean deleteItem(String from);
    CacheItem getItem(String filename);
    boolean hasItem(String filename);
    boolean isReady(String filename);
    String getItemPath(String filename);
    String getItemDirectory(String filename);
    void setItemPinned(String filename, boolean pinned);
    void setItemState(String filename, CacheItem.CacheState newState);
    void setItemStateAndProgress(String filename, int progress, CacheItem.CacheState newState);
    void setItemProgress(String filename, int progress);
    }
