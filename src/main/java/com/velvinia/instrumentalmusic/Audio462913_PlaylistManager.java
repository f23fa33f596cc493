/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reports each
 * outcome as a local broadcast, and records a status that other components can poll through static
 * helpers. onHandleIntent dispatches by action: LOAD reads a file through a PlaylistLoader and
 * checks its age, EXPAND builds a new playlist from lastPlaylist plus four string-array resources
 * and may then save it, and SAVE writes lastPlaylist. Every status change goes through setStatus,
 * which updates the volatile field and commits the same value to shared preferences. EXPAND and
 * SAVE read the static lastPlaylist, so they depend on an earlier successful LOAD, expansion or
 * setLastPlaylist call. CANCEL is caught in onStartCommand on the main thread, where it sets flags
 * that the worker checks between steps.
 */
package com.velvinia.instrumentalmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio462913_PlaylistManager extends IntentService {
    /** Name of the shared preferences and prefix of the actions and broadcasts. */
    private static final String PREFS_NAME = "com.velvinia.instrumentalmusic.Audio462913.PlaylistManager";
    /**
     * Shared by all instances and requests; written by a successful load, by a successful
     * expansion and by setLastPlaylist, and read as the input for EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR_SUFFIX = "ERROR";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
        + BROADCAST_ERROR_SUFFIX;

    private static final String BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX = "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED_SUFFIX = "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_SUFFIX = "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_SUFFIX = "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
        + BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX;
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
        + BROADCAST_PLAYLIST_LOADED_SUFFIX;
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
        + BROADCAST_PLAYLIST_EXPANDED_SUFFIX;
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
        + BROADCAST_PLAYLIST_SAVED_SUFFIX;

    /**
     * Extras use their own prefix rather than ACTION_PREFIX, so their keys do not start with PREFS_NAME.
     */
    private static final String EXTRA_PREFIX = "com.velvinia.instrumentalmusic.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used as the maximum age only when a LOAD intent has no
     * max-age extra; buildLoadIntent always puts 0, which turns the age check off.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value persisted under STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set to true by onStartCommand on the main thread; nothing in this class sets it back to
     * false, so every later LOAD or EXPAND handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on the worker thread for each request and read on the main thread so that
     * onStartCommand and onDestroy can cancel the current one.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private static final String STATUS_KEY = "STATUS";


    public Audio462913_PlaylistManager() {
        super("Audio462913_PlaylistManager");
    }


    /**
     * Builds an intent to load selected {@link Playlist}.
     *
     * @param filename
     *            The name of the file to load the playlist from.
     * @return The {@link Intent} to fire.
     */
    static Intent buildLoadIntent(
        final Context context,
        final String filename)
    {
        // An explicit intent aimed at this service; a max age of 0 makes loadPlaylist accept the
        // file however old its timestamp is.
        final Intent result = new Intent(ACTION_LOAD, null, context,
            Audio462913_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the read playlist only when the loader neither failed nor was cancelled and the age
     * check passes; otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING). For example, with maxAgeMillis 86,400,000 and a timestamp 7,200,000 ms
     * before sinceTime, age is 7,200,000 and the file is read; a timestamp later than sinceTime
     * gives a negative age and STALE. A cancelled loader sets no status here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (loader != null)
        {
            try
            {
                // The clock is read before open, so the age is measured from the start of the
                // request.
                final long sinceTime = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = sinceTime - loader.timestamp;
                    if (maxAgeMillis <= 0
                        || (age >= 0 && age <= maxAgeMillis))
                    {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it can receive a playlist that the caller then reports as cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string does not name a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            result = PlaylistStatus.valueOf(prefs.getString(
                STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(final Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and falls through to ERROR_SAVING
     * with an error broadcast, and an IOException ends the same way; only a completed save returns
     * early with SAVED and the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Field first, then preferences, so both the error broadcasts built from the field and the
     * static readers of the preferences see the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(
        final String key,
        final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, which here runs on the worker thread, so the status
                // is stored before the next step or broadcast happens.
                editor.commit();
            }
        }
    }

    private void broadcastError(
        final String filename,
        final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the matching error status before
        // calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * These helpers read the persisted value rather than a live instance, so they report the last
     * status written, which stays in place after the service has stopped until another request
     * overwrites it.
     */
    static boolean isExpanding(final ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this instance, so it has to exist before onHandleIntent
        // runs.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while saving, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Runs on the single worker thread, one queued intent at a time, so the loader and
        // expander fields hold only the current request.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is missing; an explicit 0 disables the
                // age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    MILLISECS_PER_DAY);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested before the result, so a playlist that was read
                    // completely is still discarded and reported as CANCELLED_LOADING if a cancel
                    // came in meanwhile.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        final Intent broadIntent = new Intent();
                        broadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before its id is read for the broadcast, so a later EXPAND or
                        // SAVE uses this playlist.
                        lastPlaylist = playlist;
                        broadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            lastPlaylist.id);
                        broadcaster.sendBroadcast(broadIntent);
                    }
                    else
                    {
                        final Intent broadIntent = new Intent();
                        broadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell these cases apart.
                        broadIntent.putExtra(EXTRA_STATUS, status.name());
                        broadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static lastPlaylist, not from anything in the
                // intent.
                Playlist playlist = lastPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* filename */, null);
                }
                else
                {
                    String playlistId = playlist.id;
                    // Missing resource-id extras default to 0, which is not a valid resource id,
                    // so getStringArray further down throws Resources.NotFoundException, and
                    // nothing here catches it.
                    final int filesId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                    final int titlesId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                    final int trackTypesId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                    final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                    // A null filename with the flag set still gives true, because "".equals(null)
                    // is false; savePlaylist then reports ERROR_SAVING after a successful
                    // expansion.
                    final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // Checked before any resource work, so a cancel that arrived before this
                    // request started ends it at once.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* filename */, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources res = getResources();

                        if (res != null)
                        {
                            // Assigned to the field before addTracks runs, so onStartCommand can
                            // cancel this expander while it is working.
                            expander = new Playlist.PlaylistExpander(
                                playlist.id /* id */,
                                playlist.title);

                            if (expander != null)
                            {
                                final String[] filenames = res
                                    .getStringArray(filesId);
                                final String[] titles = res
                                    .getStringArray(titlesId);
                                final String[] descriptions = res
                                    .getStringArray(descriptionsId);
                                final String[] trackTypes = res
                                    .getStringArray(trackTypesId);
                                // The expanded playlist keeps the source playlist's metadata and
                                // takes new tracks from the four resource arrays.
                                expander.title = playlist.title;
                                expander.genre = playlist.genre;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander
                                    .addTracks(
                                        filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // cancel() may have been called from onStartCommand while addTracks() was
                    // running, so this is tested before trusting the result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                            null /* filename */,
                            playlistId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null /* filename */, playlistId);
                    }
                    else
                    {
                        // EXPANDED is stored before AudioService and the receivers are told, so a
                        // receiver calling isExpanding gets false.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, which replaces lastPlaylist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            final Intent broadIntent = new Intent();
                            broadIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            // The broadcast carries the id of the expanded playlist that has just
                            // become lastPlaylist.
                            playlistId = lastPlaylist.id;
                            broadIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlistId);
                            broadcaster.sendBroadcast(broadIntent);
                        }
                        if (save)
                        {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so a successful expand-and-save does not end in
                            // EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever lastPlaylist holds now; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(
        final Intent intent,
        final int flags,
        final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a request that the worker is already processing instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf with no start id asks the service to stop even if requests are still
            // queued, which leads to onDestroy and its own cancellation of the loader and
            // expander.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
