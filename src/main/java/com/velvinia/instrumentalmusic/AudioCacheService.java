/*
 * Keeps the app's current map of downloaded audio items (an AudioCacheMap keyed by source URI) and
 * coordinates the helper services that download files, save and load cache files, and record
 * downloads in cache files that are not current. Requests arrive as start intents or through bound
 * calls to the CacheApi methods. Work is handed to the helpers with startService or
 * startForegroundService, and their results come back as local broadcasts that four inner
 * receivers handle, updating item states and re-broadcasting AudioCache events. A pending-URI set
 * and an active download count keep the service in the foreground with a progress notification,
 * and leaving the foreground triggers an autosave. The fields savingFileName, loadingFileName,
 * currentFileName and a static registry of maps by file name order the saves, loads and switches
 * between files.
 */
package com.velvinia.instrumentalmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages an AudioCacheMap, saving and loading caches as needed
 */

public class AudioCacheService extends Service implements CacheApi
    {
// BASIC SERVICE METHODS

    @Override public IBinder
    onBind(Intent intent)
        {
        // Each bind gets a new ServiceBinder built around this service instance, so bound clients
        // work on the same cache map and counters as start intents do.
        return new ServiceBinder<AudioCacheService>(this);
        }

    @Override public boolean
    onUnbind(Intent intent)
        {
        // request onRebind when clients bind again
        return true;
        }

    @Override public void
    onCreate()
        {
        super.onCreate();
        // All broadcasts sent and received here go through this process-local manager, so it must
        // be set before any receiver is registered or any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
            // apps targeting SDK O and above must create a notification channel
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                    );
            // Together with IMPORTANCE_LOW, these settings keep the download progress notification
            // quiet: it is hidden on the lock screen and shows no badge, light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            }

        // The field initializer already builds a map, so this only replaces a null or the shared
        // EMPTY_CACHE sentinel with a fresh map of the default size.
        if(cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            {
            cache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);
            }
        // Item state changes in the current map reach itemStatusListener, which stamps
        // lastChangeTime. Without it, hasChangesSinceSave would never see edits and autosave would
        // not run.
        cache.statusListener = itemStatusListener;

        // listen for the local broadcasts of the downloader, saver, loader and updater services
        if(downloaderReceiver == null)
            {
            // The downloader's broadcast carries no item-specific filter, so every download result
            // in the process reaches FileDownloaderReceiver. That receiver then decides by the
            // cache file name and the URI whether the result concerns this service. The null check
            // keeps one receiver per instance.
            IntentFilter downloadFilter = new IntentFilter("com.velvinia.instrumentalmusic.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.velvinia.instrumentalmusic.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.velvinia.instrumentalmusic.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.velvinia.instrumentalmusic.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.velvinia.instrumentalmusic.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        if(saverReceiver == null)
            {
            IntentFilter saverFilter = new IntentFilter("com.velvinia.instrumentalmusic.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.velvinia.instrumentalmusic.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.velvinia.instrumentalmusic.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
                {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is in flight at first. The saver receiver only acts on a broadcast whose
                // FILENAME equals this field, so no leftover result can match.
                savingFileName = "";
                }
            }
        if(loaderReceiver == null)
            {
            IntentFilter loaderFilter = new IntentFilter("com.velvinia.instrumentalmusic.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.velvinia.instrumentalmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.velvinia.instrumentalmusic.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.velvinia.instrumentalmusic.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
                {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same rule as for saving: LOADED, CANCELLED and the error results of normal loads
                // are only handled when their FILENAME equals loadingFileName.
                loadingFileName = "";
                }
            }
        if(updaterReceiver == null)
            {
            IntentFilter updaterFilter = new IntentFilter("com.velvinia.instrumentalmusic.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.velvinia.instrumentalmusic.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.velvinia.instrumentalmusic.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // The updater's results arrive as SAVED, CANCELLED and ERROR. They are used to close
            // out downloads that belonged to a cache file other than the current one.
            if(updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    @Override public void
    onTaskRemoved(Intent rootIntent)
        {
        super.onTaskRemoved(rootIntent);
        }

    @Override public int
    onStartCommand(Intent intent, int flags, int startId)
        {
        // onStartCommand dispatches on the action string. START and SET_ITEM do nothing beyond
        // making sure the service is running.
        String action = intent.getAction();
        if(action.equals("com.velvinia.instrumentalmusic.AudioCache.action.START"))
            {
            }
        else if(action.equals("com.velvinia.instrumentalmusic.AudioCache.action.SAVE_CACHE"))
            {
            String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the current file. If both are
            // empty, saveCache receives an empty name and startSaving ignores it.
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length()>0)
                {
                filename = currentFileName;
                }
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // lastChangeTime is later than lastSaveTime. For example, a change at 5000 ms after a
            // save at 4000 ms saves, while a change at 3000 ms does not.
            if(intent.getBooleanExtra("com.velvinia.instrumentalmusic.extra.ONLY_IF_CHANGED", false) == false || hasChangesSinceSave())
                {
                // saveCache passes the current map to startSaving, which drops the request when a
                // save of the same name is already in flight.
                saveCache(filename);
                }
            }
        else if(action.equals("com.velvinia.instrumentalmusic.AudioCache.action.LOAD_CACHE"))
            {
            String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length()>0)
                {
                filename = currentFileName;
                }
            // startLoading ignores empty names and names already being loaded, so repeated
            // LOAD_CACHE intents for one file start only one loader.
            startLoading(filename);
            }
        else if(action.equals("com.velvinia.instrumentalmusic.AudioCache.action.SET_ITEM"))
            {
            }
        else if(action.equals("com.velvinia.instrumentalmusic.AudioCache.action.DOWNLOAD"))
            {
            String fromUri = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velvinia.instrumentalmusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY_INTENT");
            // The overwrite flag, the autoplay flag and the optional PendingIntent are handed to
            // downloadItem, which forwards the autoplay settings to the downloader.
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
            }
        else if(action.equals("com.velvinia.instrumentalmusic.AudioCache.action.DELETE"))
            {
            String fromUri = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FROM_URI");
            // deleteItem only acts on items the current map reports as ready.
            deleteItem(fromUri);
            }
        // START_NOT_STICKY: once the system kills the service, it does not recreate it just to
        // replay these commands.
        return START_NOT_STICKY;
        }

    @Override public void
    onLowMemory()
        {
        super.onLowMemory();
        }

    @Override public void
    onDestroy()
        {
        // Receivers are unregistered before the cache is released, so no late broadcast can reach
        // a null cache field.
        if(downloaderReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
            }
        if(saverReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
            }
        if(loaderReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
            }
        if(updaterReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
            }
        // Any unsaved change is handed to the saver before the map is dropped. startSaving
        // registers the map in the static registry, which outlives this instance.
        saveIfChanged();
        if(cache != null)
            {
            // The map may live on in the static registry, so its listeners are detached to stop it
            // from calling back into this destroyed service.
            cache.statusListener = null;
            cache.eventListener = null;
            }
        cache = null;
        super.onDestroy();
        }

    /**
     * Handles the five FileDownloader results. Each result carries FROM_URI and the
     * AUDIO_CACHE_FILENAME that downloadItem stamped on the request, which ties it to a cache
     * file.
     */
    public class
    FileDownloaderReceiver extends BroadcastReceiver
        {
        @Override public void
        onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            final String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.AUDIO_CACHE_FILENAME");
            // filenameMatch is true when the download was started for the current cache file. Such
            // results are handled even if the current map has no entry for the URI.
            boolean filenameMatch = ((filename != null && filename.equals(currentFileName))?true:false);

            if("com.velvinia.instrumentalmusic.FileDownloader.broadcast.DOWNLOADING".equals(action))
                {
                final String fromUri = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FROM_URI");
                if(fromUri != null && fromUri.length()>0)
                    {
                    // A result is applied to the current map when it belongs to the current file
                    // or the map already holds the URI. Otherwise, results for other files are
                    // ignored here.
                    if(filenameMatch || cache.hasItem(fromUri))
                        {
                        String toPath = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.TO_PATH");
                        cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The URI is recorded as pending so that a later DOWNLOADED, CANCELLED or
                        // ERROR result lowers the active download count.
                        addPendingDownload(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", fromUri);
                        i.putExtra("com.velvinia.instrumentalmusic.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(i);
                        }
                    }
                }

            // A finished download is pinned and marked DOWNLOADED in the current map, the optional
            // autoplay intent fires, and listeners receive an AudioCache DOWNLOADED broadcast.
            if("com.velvinia.instrumentalmusic.FileDownloader.broadcast.DOWNLOADED".equals(action))
                {
                final String fromUri = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FROM_URI");
                if(fromUri != null && fromUri.length()>0)
                    {
                    if(filenameMatch || cache.hasItem(fromUri))
                        {
                        String toPath = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.TO_PATH");
                        cache.setItemPinned(fromUri, true);
                        cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", false);
                        if(autoplay)
                            {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                                {
                                try
                                    {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                    }
                                catch (PendingIntent.CanceledException e)
                                    {
                                    }
                                }
                            }

                        // Only downloads counted by this service lower the count: those started
                        // for the current file or still pending. This keeps activeDownloadCount in
                        // step with the increments in downloadItem.
                        boolean wasQueued = (filenameMatch?true:false);
                        if(wasQueued || isPendingDownload(fromUri)) wasQueued = true;

                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if(wasQueued) decrementActiveDownloadCount();
                        }

                    // When the download belongs to another cache file, the updater records it in
                    // that file. If the current map also holds the URI, the block above has
                    // already handled it as well.
                    if(!filenameMatch)
                        {
                        // let the updater record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty())
                            {
                            Intent updaterIntent = new Intent("com.velvinia.instrumentalmusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All of the downloader's extras, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, are copied first. The three puts that follow then
                            // override any keys of the same name.
                            if(intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.velvinia.instrumentalmusic.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.velvinia.instrumentalmusic.extra.PATH", toPath);
                            // A service started with startForegroundService on Android O and above
                            // must call startForeground shortly after it starts, or the system
                            // stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }

            // Progress only updates the notification. Item states and broadcasts are left
            // unchanged.
            if("com.velvinia.instrumentalmusic.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                final String fromUri = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FROM_URI");
                if(fromUri != null && fromUri.length()>0)
                    {
                    if(filenameMatch || cache.hasItem(fromUri))
                        {
                        long progressBytes = intent.getLongExtra("com.velvinia.instrumentalmusic.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.velvinia.instrumentalmusic.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.TO_PATH");
                        String fileName = "";
                        if(filePath != null)
                            {
                            // The notification shows just the file's base name. For example,
                            // "/data/cache/song.mp3" gives "song.mp3", "C:\x\a.mp3" gives "a.mp3",
                            // and a path with no separator is shown whole.
                            int pos = filePath.lastIndexOf('/');
                            if(pos < 0) pos = filePath.lastIndexOf('\\');
                            if(pos >= 0)
                                {
                                fileName = filePath.substring(pos + 1);
                                }
                            else
                                {
                                fileName = filePath;
                                }
                            }

                        // The builder is shared and reused, so its title, icon and ongoing flag
                        // stay the same while only the text and the progress bar change on each
                        // update.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int) progressBytes, false)
                                .build();
                        // The notification uses the same id that startForeground posted, so this
                        // replaces the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }

            // A cancelled download updates the state if the item is known, and lowers the count
            // under the same rule used for DOWNLOADED.
            if("com.velvinia.instrumentalmusic.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                final String fromUri = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FROM_URI");
                if(fromUri != null && fromUri.length()>0)
                    {
                    if(filenameMatch || cache.hasItem(fromUri))
                        {
                        cache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
                        }
                    if(filenameMatch || isPendingDownload(fromUri))
                        {
                        removePendingDownload(fromUri);
                        decrementActiveDownloadCount();
                        }
                    }
                }

            // A failed download is marked ERROR. The downloader's message is passed on when there
            // is one; otherwise a generic error with an empty FILE is sent.
            if("com.velvinia.instrumentalmusic.FileDownloader.broadcast.ERROR".equals(action))
                {
                final String fromUri = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FROM_URI");
                if(fromUri != null && fromUri.length()>0)
                    {
                    if(filenameMatch || cache.hasItem(fromUri))
                        {
                        cache.setItemState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length()>0)
                            {
                            broadcastErrorMessage(errorMessage);
                            }
                        else
                            {
                            broadcastError();
                            }
                        }
                    // The counting rule matches CANCELLED, so a failed download still lets the
                    // service leave the foreground once nothing else is pending.
                    if(filenameMatch || isPendingDownload(fromUri))
                        {
                        removePendingDownload(fromUri);
                        decrementActiveDownloadCount();
                        }
                    }
                }
            }
        }

    /**
     * Handles the saver's results, but only for the file in savingFileName. Every outcome clears
     * savingFileName, so the next save of that name can start.
     */
    public class
    AudioCacheSaverReceiver extends BroadcastReceiver
        {
        @Override public void
        onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if("com.velvinia.instrumentalmusic.AudioCacheSaver.broadcast.SAVED".equals(action))
                {
                String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                    {
                    // Only a successful save moves lastSaveTime. After a cancelled or failed save,
                    // hasChangesSinceSave stays true and the next autosave tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length()>0)
                        {
                        // A load that was waiting behind this save starts now. The queued name is
                        // cleared afterwards, and startLoading also clears it if the names match.
                        AudioCacheService.this.startLoading(queuedFileName);
                        queuedFileName = "";
                        }
                    }
                }

            if("com.velvinia.instrumentalmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                {
                String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                    {
                    // A cancelled save reports only the file name. Unsaved changes stay marked
                    // because lastSaveTime is not updated.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length()>0)
                        {
                        AudioCacheService.this.startLoading(queuedFileName);
                        queuedFileName = "";
                        }
                    }
                }

            if("com.velvinia.instrumentalmusic.AudioCacheSaver.broadcast.ERROR".equals(action))
                {
                String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                    {
                    // A failed save sends a generic error and then releases the queued load, just
                    // as the other outcomes do.
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length()>0)
                        {
                        AudioCacheService.this.startLoading(queuedFileName);
                        queuedFileName = "";
                        }
                    }
                }
            }
        }

    /**
     * Handles the loader's results. MERGE_AND_DELETE marks loads started by mergeCacheFile, and
     * those results follow a separate path from loads of the current file.
     */
    public class
    AudioCacheLoaderReceiver extends BroadcastReceiver
        {
        @Override public void
        onReceive(Context context, Intent intent)
            {
            final String mergeExtra = "com.velvinia.instrumentalmusic.extra.MERGE_AND_DELETE";
            String action = intent.getAction();
            if("com.velvinia.instrumentalmusic.AudioCacheLoader.broadcast.LOADED".equals(action))
                {
                final String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");
                if(filename != null && filename.length()>0)
                    {
                    if(intent.getBooleanExtra(mergeExtra, false))
                        {
                        // No merge takes place when the loaded file is the current one, or when no
                        // map is registered under its name.
                        AudioCacheMap mergingCache = (filename.equals(currentFileName)?null:getRegisteredCache(filename));
                        if(mergingCache != null)
                            {
                            mergingCache.eventListener = cacheEventListener;
                            mergingCache.statusListener = itemStatusListener;

                            // The merge runs in this direction: the current items are merged into
                            // the loaded map, which then becomes current and is registered under
                            // the current file name.
                            if(mergingCache != cache && cache != null) mergingCache.mergeCache(cache);
                            cache = mergingCache;
                            registerCache(currentFileName, cache);
                            // The merged source is a private app file whose name is resolved
                            // through getFileStreamPath. It is deleted in the background, and the
                            // result of the delete is ignored.
                            File file = getFileStreamPath(filename);
                            String filePath = file.getAbsolutePath();
                            if(file.exists())
                                {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                    @Override public void didDelete(boolean success){}
                                    });
                                deleter.execute(filePath);
                                }
                            // The source file is marked not found and dropped from the registry,
                            // so mergeCacheFile will not try to merge it again.
                            markNotFound(AudioCacheService.this, filename);
                            removeCache(filename);
                            // Stamping the change time makes the next autosave write the merged
                            // map to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            }
                        }
                    else
                        {
                        // the loaded file is the current one: switch to its cache
                        if(filename.equals(currentFileName))
                            {
                            // The registered map for the file becomes current, with the old
                            // current items merged in. If no map is registered under the name,
                            // switchToFile starts another load.
                            switchToFile(filename, true);

                            // clear the queued load of this file
                            if(filename.equals(queuedFileName))
                                {
                                queuedFileName = "";
                                }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFileName is cleared only for a LOADED result for the current
                            // file, which lets startLoading accept that file name again.
                            loadingFileName = "";
                            }
                        }
                    }
                }

            if("com.velvinia.instrumentalmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                final String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");

                // Only the load in flight is reported as cancelled. Results for other names are
                // ignored.
                if(filename != null && filename.equals(loadingFileName))
                    {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                    }
                }

            if("com.velvinia.instrumentalmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                {
                final String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");

                // When a file to merge is missing, it is remembered in preferences so later merges
                // skip it. When a normal load is missing its file, an error is reported.
                if(intent.getBooleanExtra(mergeExtra, false))
                    {
                    markNotFound(AudioCacheService.this, filename);
                    }
                else
                    {
                    if(filename != null && filename.equals(loadingFileName))
                        {
                        broadcastError();
                        loadingFileName = "";
                        }
                    }
                }

            if("com.velvinia.instrumentalmusic.AudioCacheLoader.broadcast.ERROR".equals(action))
                {
                final String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.FILENAME");

                // Errors during merge loads are not reported. A failed normal load of the file in
                // flight sends a generic error and frees loadingFileName.
                if(!intent.getBooleanExtra(mergeExtra, false))
                    {
                    if(filename != null && filename.equals(loadingFileName))
                        {
                        broadcastError();
                        loadingFileName = "";
                        }
                    }
                }
            }
        }

    /**
     * Handles the updater's results for downloads that were recorded in a cache file other than
     * the current one. KEY is the source URI and PATH is the downloaded file.
     */
    public class
    AudioCacheUpdaterReceiver extends BroadcastReceiver
        {
        @Override public void
        onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if("com.velvinia.instrumentalmusic.AudioCacheUpdater.broadcast.SAVED".equals(action))
                {
                String key = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.KEY");
                if(key != null && key.length()>0)
                    {
                    String path = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.PATH");
                    // Autoplay fires here only when the updater's broadcast carries the flag.
                    if(intent.getBooleanExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", false))
                        {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                            {
                            try
                                {
                                autoplayIntent.send();
                                }
                            catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                    // A URI still pending ends its foreground count here. Otherwise the downloaded
                    // event is broadcast without touching the count.
                    if(isPendingDownload(key))
                        {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementActiveDownloadCount();
                        }
                    else
                        {
                        broadcastDownloaded(key, path);
                        }
                    }
                }

            if("com.velvinia.instrumentalmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                String key = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.KEY");
                // A cancelled or failed update of another cache file only releases the download's
                // count. No state or broadcast changes.
                if(key != null && key.length()>0 && isPendingDownload(key))
                    {
                    removePendingDownload(key);
                    decrementActiveDownloadCount();
                    }
                }

            if("com.velvinia.instrumentalmusic.AudioCacheUpdater.broadcast.ERROR".equals(action))
                {
                String key = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.KEY");
                if(key != null && key.length()>0 && isPendingDownload(key))
                    {
                    removePendingDownload(key);
                    decrementActiveDownloadCount();
                    }
                }
            }
        }

    private CacheApi.StatusListener statusListener;
    /**
     * Receives item state changes from whichever map is current, because onCreate, switchToFile
     * and the merge path set this listener on each map that becomes current.
     */
    private CacheApi.StatusListener itemStatusListener = new CacheApi.StatusListener()
        {
        @Override public void
        downloadStateDidChange(String key, CacheItem.CacheState newState)
            {
            // record the change and pass item status changes from the current cache on to listeners
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, newState);
            if(statusListener != null) statusListener.downloadStateDidChange(key, newState);
            }
        };

// NON-PUBLIC VARIABLES AND METHODS SHARED BETWEEN FILE CACHES

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each call to startForegroundNotification and lowered by
     * decrementActiveDownloadCount, which clamps it at zero. Reaching zero ends the foreground
     * state.
     */
    private int activeDownloadCount;

    /**
     * The capacity used for every map this service creates.
     */
    static int defaultCacheSize(){ return 1024; }
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds. A save is due while the change
     * time is later than the save time.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * An empty name means no cache file is chosen yet. Downloads then carry an empty
     * AUDIO_CACHE_FILENAME, which never matches, so their results depend on the map holding the
     * URI.
     */
    private String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * match for the notification to appear on Android O and above.
     */
    final private static String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * The URIs whose downloads are in flight and counted in activeDownloadCount. The set is null
     * while empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Every call must be paired with one call to decrementActiveDownloadCount, or the service
     * stays in the foreground.
     */
    private void
    startForegroundNotification(Notification notification)
        {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
        }

    /**
     * Receives deletion results from the current map and turns them into DELETED or ERROR
     * broadcasts.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener()
        {
        @Override public void
        didDelete(String uri, String path, boolean success)
            {
            // report file deletions from the current cache
            if(success)
                {
                broadcastDeleted(uri, path);
                }
            else
                {
                // path should be displayed to user - uri by itself is not likely to
                // be intelligible
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * The map in use before any file is chosen. setCurrentFile later merges it into the first
     * file's map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);

// CACHE MAP REGISTRY

    // caches registered by file name
    static private Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Public and static, so other classes can reach maps by file name. A null map removes the
     * entry, and an empty or null name is ignored.
     */
    static public void
    registerCache(String filename, AudioCacheMap cache)
        {
        if(filename != null && filename.length()>0)
            {
            // The first registration creates the map. ConcurrentHashMap makes later puts and gets
            // safe to call from more than one thread.
            if(cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if(cacheRegistry != null)
                {
                if(cache != null)
                    {
                    cacheRegistry.put(filename, cache);
                    }
                else
                    {
                    cacheRegistry.remove(filename);
                    }
                }
            }
        }

    /**
     * Returns null for an empty name, an unknown name, or when nothing has been registered yet.
     */
    static public AudioCacheMap
    getRegisteredCache(String filename)
        {
        AudioCacheMap cache = null;
        if(filename != null && filename.length()>0 && cacheRegistry != null)
            {
            cache = cacheRegistry.get(filename);
            }
        return cache;
        }

    /**
     * Stores a "notfound_" plus file name flag in the private "AudioCacheService" preferences.
     * apply writes it in the background.
     */
    static private void
    markNotFound(Context context, String filename)
        {
        if(filename != null && filename.length() > 0)
            {
            SharedPreferences settings =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null)
                {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null)
                    {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                    }
                }
            }
        }

    /**
     * Reads the flag written by markNotFound, and returns false for empty names or files never
     * marked.
     */
    static private boolean
    isMarkedNotFound(Context context, String filename)
        {
        boolean result = false;
        if(filename != null && filename.length() > 0)
            {
            SharedPreferences settings =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null)
                {
                result = settings.getBoolean("notfound_"+filename, false);
                }
            }
        return result;
        }

// UNIQUE NON-PUBLIC VARIABLES AND METHODS ONLY FOR FILE CACHES

    private String savingFileName;
    private String loadingFileName;
    private String queuedFileName = "";

    /**
     * Starts the saver for the named file, registering the map under that name first. A request
     * for the name already being saved is dropped; for example, a second save of "a" during the
     * first does nothing.
     */
    private void
    startSaving(String filename, AudioCacheMap newCache)
        {
        if(filename != null && filename.length()>0 && newCache != null && !filename.equals(savingFileName))
            {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, newCache);
            saveIntent.putExtra("com.velvinia.instrumentalmusic.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
            }
        }

    /**
     * Starts a normal load with a plain startService and records the name. While that load is in
     * flight, loads of the same name are ignored.
     */
    final void
    startLoading(String filename)
        {
        if(filename != null && filename.length()>0 && !filename.equals(loadingFileName))
            {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.velvinia.instrumentalmusic.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadIntent);
            // clear the queued load of this file
            if(filename.equals(queuedFileName))
                {
                queuedFileName = "";
                }
            }
        }

    private void
    switchToFile(String filename, boolean merge)
        {
        // When no cache is registered for the file, a fresh one is registered and a load is
        // started. Otherwise the registered map becomes current. With merge, the current items go
        // into the new cache either way.
        AudioCacheMap loadedCache = getRegisteredCache(filename);
        if(loadedCache == null)
            {
            // no cache registered for this file yet: start with an empty one and load the file
            AudioCacheMap previousCache = cache;
            // The fresh map gets the status listener before the merge, so changes during the merge
            // are stamped as well.
            cache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);
            cache.statusListener = itemStatusListener;
            if(merge && previousCache != null) cache.mergeCache(previousCache);
            registerCache(filename, cache);
            startLoading(filename);
            }
        else
            {
            // set listeners before merging
            loadedCache.eventListener = cacheEventListener;
            loadedCache.statusListener = itemStatusListener;

            if(merge && cache != null && loadedCache != cache)
                {
                loadedCache.mergeCache(cache);
                }
            cache = loadedCache;
            }
        // The current name changes even while the load is still pending. LOADED results for this
        // name are then treated as loads of the current file.
        currentFileName = filename;
        }

    /**
     * Only the registry entry is removed. The file on disk is not touched.
     */
    private void
    removeCache(String filename)
        {
        if(filename != null && filename.length()>0)
            {
            if(cacheRegistry != null) cacheRegistry.remove(filename);
            }
        }


// CONVENIENCE METHODS FOR AUTOSAVE

    private boolean
    hasChangesSinceSave()
        {
        /**
         * Return true if the cache changed after it was last saved.
         */
        return (lastChangeTime > lastSaveTime);
        }

    private void
    saveIfChanged()
        {
        // Starts a save of the current map under the current name only when there are unsaved
        // changes. startSaving ignores the call if no file name is set.
        if(hasChangesSinceSave())
            {
            System.currentTimeMillis();
            startSaving(currentFileName, cache);
            }
        }

    private void
    saveCurrentCache()
        {
        // Registers the current map under its name and starts saving it.
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
        }

// BROADCASTS

    final private void
    broadcastStatusChange(String uri, CacheItem.CacheState newState)
        {
        // All AudioCache broadcasts are local and use CATEGORY_DEFAULT, and listeners find the
        // item in the FILE or FROM_URI extra.
        Intent i = new Intent();
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, so receivers can turn it back with
        // CacheState.valueOf.
        i.putExtra("com.velvinia.instrumentalmusic.extra.STATUS", newState.name());
        i.putExtra("com.velvinia.instrumentalmusic.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(i);
        }

    final void
    broadcastDownloaded(String uri, String path)
        {
        Intent i = new Intent();
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", uri);
        i.putExtra("com.velvinia.instrumentalmusic.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
        }

    final private void
    broadcastAlreadyCached(String uri, String path)
        {
        Intent i = new Intent();
        // Sent instead of DOWNLOADED when a download request finds the file already on disk.
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", uri);
        i.putExtra("com.velvinia.instrumentalmusic.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
        }

    final void
    broadcastDeleted(String uri, String path)
        {
        Intent i = new Intent();
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", uri);
        i.putExtra("com.velvinia.instrumentalmusic.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
        }

    final private void
    broadcastSaved(String filename)
        {
        Intent i = new Intent();
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
        }

    final void
    broadcastLoaded(String filename)
        {
        Intent i = new Intent();
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
        }

    final void
    broadcastCancelled(String filename)
        {
        Intent i = new Intent();
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
        }

    final private void
    broadcastErrorMessage(String message)
        {
        // This overload sends only the message, with no FILE extra, and is used for downloader
        // errors.
        Intent i = new Intent();
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(i);
        }

    final void
    broadcastErrorMessage(String file, String message)
        {
        // Used when a delete fails. It carries both the message and the item's URI.
        Intent i = new Intent();
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvinia.instrumentalmusic.extra.ERROR_MESSAGE", message);
        i.putExtra("com.velvinia.instrumentalmusic.extra.FILE", file);
        localBroadcastManager.sendBroadcast(i);
        }

    final void
    broadcastError()
        {
        Intent i = new Intent();
        i.setAction("com.velvinia.instrumentalmusic.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error that is not tied to any item.
        i.putExtra("com.velvinia.instrumentalmusic.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
        }

// PRIVATE HELPERS

    private void
    saveCache(String filename)
        {
        // saves the current cache map under the given file name
        startSaving(filename, cache);
        }

    private void
    addPendingDownload(String uri)
        {
        // Created on first use. Because it is a set, adding a URI twice keeps one entry.
        if(pendingDownloads == null)
            {
            pendingDownloads = new ArraySet<String>();
            }
        pendingDownloads.add(uri);
        }

    /**
     * The count is clamped at zero, so extra decrements cannot make it negative. At zero, unsaved
     * changes are saved, and stopForeground(true) removes the notification.
     */
    private void decrementActiveDownloadCount()
        {
        --activeDownloadCount;
        if(activeDownloadCount <= 0)
            {
            activeDownloadCount = 0;
            saveIfChanged();
            // automatically shut down the foreground status and notification when
            // not doing anything
            stopForeground(true);
            }
        }

    /**
     * The set goes back to null once empty, so isPendingDownload reports false for every URI.
     */
    private void removePendingDownload(String uri)
        {
        if(pendingDownloads != null)
            {
            pendingDownloads.remove(uri);
            if(pendingDownloads.isEmpty())
                {
                pendingDownloads = null;
                }
            }
        }

    /**
     * Built once and then reused, so every notification shares the title, the download icon, the
     * ongoing flag and the alert-once setting.
     */
    private NotificationCompat.Builder getNotificationBuilder()
        {
        if(notificationBuilder == null)
            {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
            }
        return notificationBuilder;
        }

// PUBLIC METHODS

    @Override public final void
    setCurrentFile(String filename)
        {
        if(filename.length()>0)
            {
            if(cache != null)
                {
                if(filename.equals(currentFileName))
                    {
                    // early return, nothing to do - we are current
                    return;
                    }

                if(currentFileName == null || currentFileName.length() <= 0)
                    {
                    // no current file yet, so the current cache is merged into the new one
                    switchToFile(filename, true);
                    return;
                    }

                // save the current cache before switching away from it
                saveCurrentCache();
                }

            // This point is reached either after the current map is saved, or with no save at all
            // when the cache is null.
            switchToFile(filename, false);
            }
        }

    /**
     * Loads another cache file so that LOADED with MERGE_AND_DELETE merges it and deletes it.
     * Files marked not found and the current file are skipped.
     */
    public final void
    mergeCacheFile(String filename)
        {
        // load the file to merge it into the current cache and delete it afterwards
        if(filename.length()>0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName))
            {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.velvinia.instrumentalmusic.extra.FILENAME", filename);
            loadIntent.putExtra("com.velvinia.instrumentalmusic.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
            }
        }

    @Override public final String
    getCacheDirectory()
        {
        String cacheDirectory = "";
        // Returns "" when there is no map.
        if(cache != null) cacheDirectory = cache.getCacheDirectory();
        return cacheDirectory;
        }

    final boolean
    isPendingDownload(String uri)
        {
        // False for a null URI or when nothing is pending.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
        }

    @Override public final boolean
    queueDownload(String uri)
        {
        // Same as downloadItem, without overwrite or autoplay.
        return downloadItem(uri, false, false, null);
        }

    /**
     * Returns true when the download is pending, already on disk, or started. Returns false for an
     * empty URL, a missing map, or unavailable storage.
     */
    @Override public final boolean downloadItem(String url,
                                          final boolean overwrite,
                                          final boolean autoplay,
                                          PendingIntent autoplayIntent)
        {
        if(isPendingDownload(url))
            {
            // A URI already in flight returns true without a second start, which keeps the count
            // matched to one end result per download.
            return true;
            }
        // Every call that passes the pending test starts foreground and adds one to
        // activeDownloadCount before the checks below. The count is lowered in
        // decrementActiveDownloadCount, which drops foreground once it reaches zero: when the
        // download ends, or here when none is started.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if(cache != null && url != null && url.length()>0)
            {
            // An item that is ready and whose file still exists counts as a hit and needs no
            // download. If the path no longer exists, the file is downloaded again.
            if(!overwrite && cache.isReady(url))
                {
                String itemPath = cache.getItemPath(url);
                if(new File(itemPath).exists())
                    {
                    // the file is already on disk
                    cache.setItemState(url, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(url, itemPath);
                    // No download was started, so the count raised above is taken back at once.
                    decrementActiveDownloadCount();
                    return true;
                    }
                }
            if(StorageUtils.isAvailable())
                {
                cache.setItemState(url, CacheItem.CacheState.QUEUED);
                // The cache directory is created before the path is assigned, so the downloader
                // has a place to write.
                new File(cache.getCacheDirectory()).mkdirs();

                cache.setItemPath(url, cache.makeItemPath(url));

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", url);
                downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.TO_PATH", cache.getItemPath(url));
                downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", autoplay);
                // The current file name is stamped on the request, so the receiver can tell
                // whether the result belongs to the current map or must go to the updater.
                downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                // reject HTML responses
                unacceptable.add("text/html");
                // Responses with a text/html MIME type are listed as unacceptable for the
                // downloader.
                downloadIntent.putStringArrayListExtra("com.velvinia.instrumentalmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(downloadIntent);
                // The URI is marked pending, so a repeat request returns early and the result
                // lowers the count.
                addPendingDownload(url);
                return true;
                }
            }
        // The map, URL or storage check failed, so the foreground count raised for this call is
        // released.
        decrementActiveDownloadCount();
        return false;
        }

    /**
     * Asks the downloader to cancel only items that are queued or downloading. Its CANCELLED
     * broadcast then updates the state and the count.
     */
    @Override
    public final void cancelDownload(String from)
        {
        if(cache != null && from != null && from.length()>0)
            {
            CacheItem.CacheState state = cache.getItemState(from);
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                {
                Intent intent = new Intent("com.velvinia.instrumentalmusic.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", from);
                intent.putExtra("com.velvinia.instrumentalmusic.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velvinia.instrumentalmusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
                }
            }
        }

    @Override public final boolean
    deleteItem(final String from)
        {
        // The result is true as soon as the item is ready, even if its file is already gone or the
        // background delete fails later.
        boolean deleting = false;
        if(cache != null && from != null && from.length()>0)
            {
            if(StorageUtils.isAvailable())
                {
                if(cache.isReady(from))
                    {
                    deleting = true;
                    final String filePath = cache.getItemPath(from);
                    if(filePath != null && filePath.length()>0)
                        {
                        File file = new File(filePath);
                        if(file.exists())
                            {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                {
                                @Override public void didDelete(boolean success)
                                    {
                                    if(success)
                                        {
                                        // After a successful delete the item is unpinned and set
                                        // back to READY.
                                        cache.setItemPinned(from, false);
                                        cache.setItemState(from, CacheItem.CacheState.READY);
                                        broadcastDeleted(from, filePath);
                                        }
                                    else
                                        {
                                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                            deleter.execute(filePath);
                            }
                        else
                            {
                            // The file is already missing, so the item is just unpinned and set to
                            // READY, and no broadcast is sent.
                            cache.setItemPinned(from, false);
                            cache.setItemState(from, CacheItem.CacheState.READY);
                            }
                        }
                    }
                }
            }
        return deleting;
        }

    @Override public final CacheItem
    getItem(String filename)
        {
        CacheItem item;
        // Without a map, callers get CacheItem.emptyItem() instead of null.
        if(cache != null) item = cache.getItem(filename);
        else item = CacheItem.emptyItem();
        return item;
        }

    @Override public final boolean
    hasItem(String filename)
        {
        boolean found = false;
        // The remaining queries return false or "" when no map exists, and the setters do nothing.
        if(cache != null) found = cache.hasItem(filename);
        return found;
        }

    @Override public final boolean
    isReady(String filename)
        {
        boolean ready = false;
        if(cache != null) ready = cache.isReady(filename);
        return ready;
        }

    @Override public final String
    getItemPath(String filename)
        {
        String itemPath = "";
        if(cache != null) itemPath = cache.getItemPath(filename);
        return itemPath;
        }

    @Override public final String
    getItemDirectory(String filename)
        {
        String itemDirectory = "";
        if(cache != null) itemDirectory = cache.getItemDirectory(filename);
        return itemDirectory;
        }

    @Override public final void
    setItemPinned(String filename, boolean pinned)
        {
        // Changes made through these setters reach itemStatusListener through the map, so they can
        // mark the cache as changed for autosave.
        if(cache != null) cache.setItemPinned(filename, pinned);
        }

    @Override public final void
    setItemState(String filename, CacheItem.CacheState newState)
        {
        if(cache != null) cache.setItemState(filename, newState);
        }

    @Override public final void
    setItemStateAndProgress(String filename, int progress, CacheItem.CacheState newState)
        {
        if(cache != null) cache.setItemStateAndProgress(filename, progress, newState);
        }

    @Override public final void
    setItemProgress(String filename, int progress)
        {
        if(cache != null) cache.setItemProgress(filename, progress);
        }

}
