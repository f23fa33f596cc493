/*
 * Holds one cached track's file name, CacheState, pin flag and saved position as public fields
 * that callers change directly.
 */
package com.velvinia.instrumentalmusic;

/**
 * One entry of an AudioCacheMap: the cached file of a track and its download and playback state
 */

public class CacheItem
    {
    public enum CacheState
        {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
        }

    // name of the cached file inside the cache directory, empty while there is none
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    // a pinned item's file is kept in the cache
    public boolean pinned;
    // saved playback position
    public int progress;

    public static CacheItem
    emptyItem()
        {
        // Returns a new object each time, so changing one empty item never affects another.
        return new CacheItem();
        }
    }
