/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: a load goes
 * through loadPlaylist, an expand builds a new playlist from string-array resources plus the
 * current playlist's details, and a save goes through savePlaylist. Every status change passes
 * through setStatus, which keeps it in a volatile field and writes it to shared preferences, so
 * the static readStatus helpers let other components follow progress without an instance. The
 * static currentPlaylist is shared by all three paths. Cancel requests are handled in
 * onStartCommand on the main thread by setting the flag, loader and expander that the worker
 * checks once its work returns.
 */
package com.velvinia.instrumentalmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it queues the intents it receives and handles them one at a time on a single
 * worker thread named by the constructor.
 */
public class Audio456701_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix, and getActionPrefix exposes
     * it to code outside the class.
     */
    private static final String ACTION_PREFIX =
            "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.";
    /**
     * Names containing "action." are requests handled by this service, and names containing
     * "broadcast." are results it sends through the LocalBroadcastManager.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_LOAD_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOTLOAD_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_EXPAND_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR_BROADCAST =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_SAVE_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Shared preferences file in which setStatus persists the status, under the key PREFS_STATUS,
     * as the enum constant's name.
     */
    public static final String PREFS_NAME = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager";

    public static final String PREFS_STATUS = "STATUS";

    public static final String PARAM_FILENAME =
            "com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME";
    public static final String PARAM_MAX_AGE_MILLISECS =
            "com.velvinia.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_FILES_RES_ID =
            "com.velvinia.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID =
            "com.velvinia.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID =
            "com.velvinia.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID =
            "com.velvinia.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING =
            "com.velvinia.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the status name on not-loaded and error broadcasts, so a receiver can tell one
     * failure from another.
     */
    public static final String PARAM_STATUS =
            "com.velvinia.instrumentalmusic.PlaylistManager.extra.STATUS";
    public static final String PARAM_PLAYLIST_ID =
            "com.velvinia.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used by the load path when the intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000
     * ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 DAY

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it once it is set.
     */
    private volatile boolean cancelled;
    /**
     * Both hold the object of the most recent operation, so onStartCommand and onDestroy can
     * cancel the one that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives this service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read by the expand and save paths.
     */
    private static Playlist currentPlaylist;
    /**
     * Null until onCreate runs, which happens before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio456701_PlaylistManager() {
        super("Audio456701_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored in
     * the given file, whatever the file's age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio456701_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, fileName);
        // Zero is non-positive, so loadPlaylist accepts the file whatever its timestamp; omitting
        // this extra would apply the one-day default instead.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the file opens, is not cancelled and is young enough;
     * otherwise it returns null and the status records why, except after a cancel, where the
     * status stays LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the time spent opening does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: a file stamped 3,600,000 ms ago with the default maximum gives
                        // age 3,600,000, which is within 86,400,000, so it is read; a timestamp in
                        // the future gives a negative age and counts as stale when the maximum is
                        // positive.
                        long age = currentTime - loader.timestamp;
                        // a non-positive maximum age accepts a file of any age
                        if ((maxAgeMillis <= 0L)
                                || ((age >= 0L) && (age <= maxAgeMillis))) {
                            result = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist here, before the caller
                            // checks for cancellation.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored string must be an
     * exact constant name for valueOf to map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result =  PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs =
                cw.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(PREFS_STATUS))
                result =  PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, result.name()));
        return result;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an error
     * broadcast; a successful save returns early, so the trailing lines run only on failure.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist; while the status is
            // SAVING, onDestroy leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName,null);
    }

    /**
     * The field is set before the preference is written, so broadcastError, which reads the field,
     * reports the new status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        storeStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVE_BROADCAST);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void storeStatus(String prefKey, PlaylistStatus playlistStatus) {
        android.content.SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME,android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey,playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failure status first, because it is copied into the broadcast; a null file
     * name or playlist id is left out of the extras.
     */
    private void broadcastError(String fileName,String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS,status.name());
        if (fileName != null)
            intent.putExtra(PARAM_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status rather than the field, so any component holding a
     * context can call them.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The running loader is marked cancelled, or the expander is cancelled, before the service
        // goes away.
        if ((status !=  PlaylistStatus.SAVING) && (loader != null))
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null)) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Setting LOADING first makes isLoadingOrExpanding report true while the file is
                // being opened and read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(PARAM_FILENAME);
                long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName,maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel arrived is discarded; the expander test can see one left over from an
                    // earlier expand in this instance.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_LOAD_BROADCAST);
                            loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(PARAM_FILENAME, fileName);
                            loadedIntent.putExtra(PARAM_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Here the status extra holds whatever loadPlaylist set, for example STALE
                        // or NOT_FOUND.
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(ACTION_NOTLOAD_BROADCAST);
                        failedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(PARAM_STATUS,status.name());
                        failedIntent.putExtra(PARAM_FILENAME, fileName);
                        broadcastManager.sendBroadcast(failedIntent);
                    }
                } else {
                        // Reached when the intent carries no file name or an empty one.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(fileName,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand = Audio456701_PlaylistManager.getCurrentPlaylist();
                if (toExpand != null) {
                    String toExpandId = toExpand.id;
                    Playlist result = null;
                    // Each id defaults to 0, and each must name a string-array resource for
                    // getStringArray below to return.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID,0);
                    String expandedFileName = intent.getStringExtra(PARAM_FILENAME);

                    // Only an empty name turns saving off here; a missing name with the flag set
                    // still asks for a save, which savePlaylist then reports as ERROR_SAVING.
                    boolean save = (("".equals(expandedFileName) == false) &&
                            intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        android.content.res.Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the current playlist's id and title, and its
                            // description, genre, author and image URL are copied below before the
                            // tracks are added.
                            expander = new Playlist.PlaylistExpander(toExpand.id,toExpand.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = toExpand.description;
                                expander.genre = toExpand.genre;
                                expander.author = toExpand.author;
                                expander.imageUrl = toExpand.imageUrl;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is checked again after building, because a cancel can arrive
                    // from the main thread while addTracks runs.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,toExpandId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, currentPlaylist and the broadcast get the expanded playlist.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_EXPAND_BROADCAST);
                            expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            expandedIntent.putExtra(PARAM_PLAYLIST_ID,result.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast has been sent, so receivers
                        // get that result before any saved or error broadcast.
                        if (save) {
                            savePlaylist(result, expandedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,toExpandId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(PARAM_FILENAME);
                // Saves whatever playlist is current when this intent is handled, which after an
                // expand is the expanded one.
                savePlaylist(Audio456701_PlaylistManager.getCurrentPlaylist(),fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // the cancel action is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the cancel request arrives, while the worker
            // may still be busy with an earlier intent; stopSelf then leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass, which queues it for onHandleIntent,
        // where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

}
