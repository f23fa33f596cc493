/*
 * Holds the cache index as an insertion-ordered map from URI to CacheItem, with every item read
 * and write synchronized on the map. Each write to an unknown key goes through item(), which
 * creates the entry and trims the index back toward maxItems. State changes are reported to
 * statusListener outside the lock. Files of dropped items are deleted by a FileDeleter, which
 * passes its result on to eventListener. write and read use the same field order, so a saved index
 * can be loaded into another map.
 */
package com.velvinia.instrumentalmusic;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: the cached state of each track, keyed by the track's URI. The service works on
 * it from the main thread while the saver and updater services write it from theirs.
 */

public class AudioCacheMap
    {
    /**
     * Told the outcome of each file deletion that trimming starts, with the dropped item's key and
     * path.
     */
    public interface CacheEventListener
        {
        void didDelete(String uri, String path, boolean success);
        }

    // stands for "no cache"; never filled
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Set from outside and read without the lock; setItemState calls it for every state change.
     */
    public CacheApi.StatusListener statusListener;
    public CacheEventListener eventListener;

    /**
     * With 0, as EMPTY_CACHE uses, every new item is over the limit, but trim still keeps the
     * newest one.
     */
    private final int maxItems;
    // oldest first, so the oldest unpinned item is dropped when the index grows past maxItems
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxItems, CacheEventListener eventListener)
        {
        this.maxItems = maxItems;
        this.eventListener = eventListener;
        }

    public String
    getCacheDirectory()
        {
        // Built anew on each call from the current external storage root and the app's package
        // path.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velvinia.instrumentalmusic/cache/audio").getPath();
        }

    public synchronized boolean
    hasItem(String key)
        {
        // True even for an entry that has only a state or progress and no file.
        return items.containsKey(key);
        }

    public synchronized CacheItem
    getItem(String key)
        {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.emptyItem() instead of null, so getItemState always has a
        // state to return.
        return (item != null ? item : CacheItem.emptyItem());
        }

    public synchronized CacheItem.CacheState
    getItemState(String key)
        {
        return getItem(key).state;
        }

    public synchronized boolean
    isReady(String key)
        {
        // a pinned item has its file in the cache
        CacheItem item = items.get(key);
        return (item != null && item.pinned);
        }

    public synchronized String
    getItemPath(String key)
        {
        // A name that is no key is taken as the name of a file in the cache directory, as the
        // screens pass an item's fileName.
        CacheItem item = items.get(key);
        String fileName = (item != null ? item.fileName : key);
        if(fileName == null || fileName.length() == 0) return "";
        return new File(getCacheDirectory(), fileName).getPath();
        }

    public String
    getItemDirectory(String key)
        {
        String path = getItemPath(key);
        // For example, a path ending in /cache/audio/x.mp3 gives its /cache/audio directory. An
        // empty path gives "".
        return (path.length() > 0 ? new File(path).getParent() : "");
        }

    public String
    makeItemPath(String url)
        {
        // the URL's last path segment, kept apart from same-named files of other URLs by the
        // URL's hash, for example "http://host/a/song.mp3" gives "1a2b3c4d_song.mp3"
        String name = Uri.parse(url).getLastPathSegment();
        // A URL with no path segment, such as a bare host, is named "audio".
        if(name == null || name.length() == 0) name = "audio";
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my song!.mp3" becomes "my_song_.mp3".
        name = Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
        }

    public synchronized void
    setItemPath(String key, String path)
        {
        // Only the file name is stored, and getItemPath joins it back onto the cache directory, so
        // any other directory in the path is dropped.
        item(key).fileName = new File(path).getName();
        }

    public void
    setItemState(String key, CacheItem.CacheState newState)
        {
        synchronized(this)
            {
            item(key).state = newState;
            }
        // The listener runs after this method's lock is released.
        if(statusListener != null) statusListener.downloadStateDidChange(key, newState);
        }

    public synchronized void
    setItemPinned(String key, boolean pinned)
        {
        item(key).pinned = pinned;
        }

    public void
    setItemStateAndProgress(String key, int progress, CacheItem.CacheState newState)
        {
        synchronized(this)
            {
            // Progress is written first so that a listener told of the new state already reads the
            // new progress.
            item(key).progress = progress;
            }
        setItemState(key, newState);
        }

    public synchronized void
    setItemProgress(String key, int progress)
        {
        item(key).progress = progress;
        }

    public void
    mergeCache(AudioCacheMap other)
        {
        // the other map's items replace this map's items of the same key
        synchronized(other)
            {
            // Both locks are held, other first, so neither map changes during the copy. putAll
            // keeps this map's order for keys it already has and appends the new ones, and trim
            // then drops the oldest unpinned items.
            synchronized(this)
                {
                items.putAll(other.items);
                trim();
                }
            }
        }

// THE INDEX FILE

    public synchronized void
    write(DataOutputStream out) throws IOException
        {
        // A leading count, then key, file name, state name, pinned flag and progress for each
        // entry; read must keep exactly this order.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
            }
        }

    public synchronized void
    read(DataInputStream in) throws IOException
        {
        // an unknown state name throws IllegalArgumentException
        int count = in.readInt();
        for(int i = 0; i < count; i++)
            {
            // Each entry goes through item(), so an existing key is overwritten in place. A small
            // maxItems trims during the read and may drop entries read earlier.
            CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            }
        }

    private CacheItem
    item(String key)
        {
        CacheItem item = items.get(key);
        if(item == null)
            {
            item = new CacheItem();
            items.put(key, item);
            trim();
            }
        return item;
        }

    private void
    trim()
        {
        // Drops the oldest unpinned items while the index is too big, deleting their files. The
        // newest item is kept.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // For example, maxItems 2 with 4 items gives excess 2, so the two oldest unpinned items
        // are removed.
        int excess = items.size() - maxItems;
        // left counts the entries not yet visited. Stopping at 1 leaves the newest entry
        // unvisited, so it is never dropped.
        for(int left = items.size(); excess > 0 && left > 1; left--)
            {
            Map.Entry<String, CacheItem> entry = iterator.next();
            final String key = entry.getKey();
            String fileName = entry.getValue().fileName;
            // Pinned items are skipped but still counted by left, so when the older items are all
            // pinned the index stays above maxItems.
            if(entry.getValue().pinned) continue;
            // The entry leaves the index before its file deletion starts, so the callback reports
            // an entry that is no longer in the map.
            iterator.remove();
            excess--;
            final String path = new File(getCacheDirectory(), fileName).getPath();
            // An item with no file name, or whose file is already gone, leaves the index with no
            // deletion and no callback.
            if(fileName.length() > 0 && new File(path).exists())
                {
                new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                    @Override public void didDelete(boolean success)
                        {
                        // key and path are final locals, so the callback reports this entry after
                        // the loop has moved on. eventListener is read when the deletion finishes.
                        if(eventListener != null) eventListener.didDelete(key, path, success);
                        }
                    }).execute(path);
                }
            }
        }
    }
