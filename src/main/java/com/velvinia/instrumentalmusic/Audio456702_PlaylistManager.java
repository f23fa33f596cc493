/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand and signalled
 * through volatile fields that the worker checks between steps. Each step records its status both
 * in a field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers. Results go out as local broadcasts, and the error forms carry the status
 * name as the reason. A loaded or expanded playlist is kept in a static field and handed to
 * AudioService, and an expand can chain into a save of the new playlist.
 */
package com.velvinia.instrumentalmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.velvinia.instrumentalmusic.PlaylistStatus.*;

/**
 * PlaylistManager loads, expands and saves the playlist in the background,
 * reporting back to the UI, via local broadcasts, whether or not the
 * playlist operation was completed or cancelled and why.
 */
public class Audio456702_PlaylistManager extends IntentService {

    /**
     * The current playlist, shared with the rest of the app.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the value last written to shared preferences; volatile because onDestroy, on the
     * main thread, reads it to decide whether to leave a running save alone.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * These are set by the worker thread and read by onStartCommand and onDestroy on the main
     * thread, so a cancel can reach whichever expander or loader is running at that moment.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent and never reset, so once set, every later load or expand handled
     * by this instance ends as cancelled at its checks.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio456702_PlaylistManager() {
        super("Audio456702_PlaylistManager");
    }

    /**
     * Builds a LOAD request for startService with a max age of 0, which loadPlaylist treats as no
     * age limit, so a playlist loaded through this intent is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.action.LOAD", null, context, Audio456702_PlaylistManager.class);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Checks the saved timestamp after open and before read, so a stale file is rejected before
     * its tracks are read. Returns null on failure, cancellation or staleness after setting
     * NOT_FOUND, ERROR_LOADING or STALE; a plain cancel leaves the status at LOADING for
     * onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before open so that a CANCEL arriving during open or read can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count towards the file's age.
                final long currentTime = System.currentTimeMillis();

                loader.open(this, filename);

                // A loader that is both cancelled and failed reports ERROR_LOADING; one that is
                // only cancelled leaves the status unchanged.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(ERROR_LOADING);
                    return null;
                }

                // Age of the saved data when loading began. For example, currentTime = 10,000,000 and
                // timestamp = 9,000,000 give 1,000,000 ms, which is fresh under an 86,400,000 ms
                // limit. A negative delta (timestamp in the future) counts as stale.
                final long delta = currentTime - loader.timestamp;
                // A max age of 0 or less disables the check, letting a file of any age through.
                if (maxAgeMillis > 0) {
                    if (delta < 0L || delta > maxAgeMillis) {
                        setStatus(STALE);
                        return null;
                    }
                }

                playlist = loader.read(this);

                setStatus(FRESH);

                // AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads shared preferences rather than the status field, so callers outside the service see
     * the last stored state even with no instance running; since onDestroy writes no status, the
     * stored value can still say LOADING or EXPANDING after the service stopped mid-step.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand can end in a save of its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws, it sets
     * ERROR_SAVING and broadcasts an error with the filename, which may be null. On success the
     * early return keeps SAVED and PLAYLIST_SAVED from being followed by the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);

            // Replaces the loader field, and onDestroy skips cancelling it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the status field's name, so setStatus must run before this to report the right reason.
     * Filename and playlist id are added only when non-null, so receivers must expect either to be
     * missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;

        final SharedPreferences sp = contextWrapper.getSharedPreferences("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the field and the stored copy together, so broadcasts built right after it and polls
     * through readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        writeStatus("STATUS", this.status = status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = this.getSharedPreferences("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys use
     * a different one without Audio456702.
     */
    public static String getActionPrefix() {
        return "com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.";
    }

    /**
     * Shares the static field with onHandleIntent, which overwrites it after each successful load
     * or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast sender can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so a CANCEL must act here; queued behind a running request it would arrive too
        // late.
        if (intent != null && "com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // The loader's state is set directly; loadPlaylist and onHandleIntent notice it
                // through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which repeats the cancel for any loader or expander
            // still running or pending, except a loader during a save.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, which is why onHandleIntent keeps an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // cancel a save.
        if (status != SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();

            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancellation is checked before the result because a cancelled load also returns null
            // and would otherwise be reported as PLAYLIST_NOT_LOADED.
            if ("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LOADING);

                String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME");

                final long maxAgeMillis = intent.getLongExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 /*hours*/ * 60 /*min*/ * 60 /*sec*/ * 1000 /*msec*/);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of three flags counts, including an expander still held from an earlier
                // EXPAND request on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    final Intent loadedIntent = new Intent();

                    loadedIntent.setAction("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);

                } else {
                    final Intent failedIntent = new Intent();

                    failedIntent.setAction("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    failedIntent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.STATUS", status.name());
                    failedIntent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(failedIntent);
                }

            } else if ("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.action.EXPAND".equals(action)) {
                // Copies the current playlist's fields, appends tracks from four string-array
                // resources, publishes the result and may save it.
                setStatus(EXPANDING);

                Playlist source = loadedPlaylist;
                Playlist newPlaylist = null;
                String playlistId;

                if (source != null) {
                    playlistId = source.id;

                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id defaults to 0 when missing, and Resources.getStringArray throws
                // Resources.NotFoundException for an id it cannot find, so callers must supply all
                // four.
                final int filesId = intent.getIntExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off but a missing one does not: with the flag
                // true and no filename, savePlaylist receives null and reports ERROR_SAVING.
                final boolean saveExpandedPlaylist = !("".equals(filename)) && intent.getBooleanExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Only the service-wide flag is checked here; a cancel arriving during the build
                // is caught afterwards through expander.isCancelled.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field before building so that onStartCommand or onDestroy
                        // can cancel it midway.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);

                        if (this.expander != null) {

                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);

                            // The constructor takes only the id and title, so source, version,
                            // folder and trackCount are copied by hand.
                            expander.source = source.source;
                            expander.version = source.version;
                            expander.folder = source.folder;
                            expander.trackCount = source.trackCount;

                            newPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked before looking at newPlaylist, so a cancelled build reports
                // CANCELLED_EXPANDING whatever build returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(EXPANDED);
                    // AudioService hears of the new playlist before loadedPlaylist is replaced and
                    // the broadcast goes out.
                    AudioService.onPlaylistExpanded(newPlaylist);

                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                //Notify of expanded playlist
                if (newPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing loadedPlaylist before sending means a receiver, or a later SAVE
                    // request, works with the expanded playlist.
                    loadedPlaylist = newPlaylist;
                    expandedIntent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Runs on the same worker thread right after the broadcast, so the status moves on
                // from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                if (saveExpandedPlaylist) {
                    savePlaylist(newPlaylist, filename);
                }

            } else if ("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever loadedPlaylist holds when this request is handled, which includes
                // a playlist from an EXPAND queued earlier; with nothing loaded it reports
                // ERROR_SAVING, and the cancelled flag is not checked.
                setStatus(SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME"));

            } else if ("com.velvinia.instrumentalmusic.Audio456702.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }
}
