/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each step two ways: as a status stored in private SharedPreferences and as a local
 * broadcast. onHandleIntent dispatches on the action. Load reads a file through PlaylistLoader and
 * checks its age. Expand builds a larger playlist from resource arrays through PlaylistExpander
 * and may then save it. Save writes currentPlaylist. Finished playlists are handed over through
 * the static currentPlaylist field, while broadcasts carry only the id. Cancel is acted on in
 * onStartCommand on the main thread, setting flags the worker checks after its work, and the
 * static readers let other components query the stored status.
 */
package com.velvinia.instrumentalmusic;

import static com.velvinia.instrumentalmusic.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio462893_PlaylistManager extends IntentService {
	/**
	 * Exposes the shared prefix of the action names; the preferences file name is also derived
	 * from it.
	 */
	public static String actionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the value last written by storeStatus, so it works without a service instance; an
	 * absent key gives UNKNOWN, and valueOf would throw if the stored string named no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						PLAYLIST_STATUS_KEY, UNKNOWN.name()));				
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;  
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == EXPANDING;  
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;  
	}

	/**
	 * Builds an explicit ACTION_LOAD intent; without the max-age extra, onHandleIntent would apply
	 * its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD,
				null, context, Audio462893_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return loadIntent;
	}

	/**
	 * currentPlaylist is the hand-off point for loaded and expanded playlists and the source that
	 * ACTION_SAVE writes out.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null unless the file loaded and is fresh enough. STALE, NOT_FOUND or ERROR_LOADING
	 * records why; on cancel no status is written here. With maxAgeMillis
	 * 86400000 and a file stamped 172800000 ms before the load started, elapsed exceeds the limit,
	 * giving STALE. A timestamp later than the start gives a negative elapsed value, which is also
	 * STALE unless maxAgeMillis <= 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader per call is stored in the field so onStartCommand and onDestroy mark the
		// loader that is currently working.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadStartMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// If the loader is cancelled but has not failed, null comes back and
				// onHandleIntent records CANCELLED_LOADING from its own checks.
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
					long elapsedMillis = loadStartMillis -
							playlistLoader.timestamp;
					// Example: maxAgeMillis 86400000 and a file stamped 3600000 ms before the
					// start give elapsed 3600000, within the limit, so the playlist is read and
					// FRESH.
					if (maxAgeMillis <= 0 || (elapsedMillis >= 0
							&& elapsedMillis <= maxAgeMillis)) {
						playlist = playlistLoader.read(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success returns
	 * early after the SAVED broadcast, and an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			// SAVING is set before the loader is stored, so onDestroy does not mark this save's
			// loader cancelled.
			setStatus(SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds EXTRA_STATUS in the broadcasts and the stored copy feeds readStatus, so both
	 * must change together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus(PLAYLIST_STATUS_KEY, newStatus);
	}

	/**
	 * EXTRA_STATUS reports the current status; each caller sets the status just before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	public Audio462893_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio462893_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts sent from the worker thread rely on this manager, so it must be set before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished load is marked cancelled unless a save is in progress; an unfinished
		// expansion is always cancelled.
		if (status != SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent so the cancel takes effect while an
			// earlier intent is still running on the worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// super still queues this intent afterwards, and onHandleIntent ignores it.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Storing LOADING first makes isLoadingOrExpanding report true for the whole load.
				setStatus(LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
						86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The load counts as cancelled if any of three sources says so: the service
					// flag, the loader state or an expander cancelled by the same request.
					if (! cancelled && (playlistLoader == null
							|| ! playlistLoader.isCancelled()) && 
								(playlistExpander == null
								|| !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The reason was stored as status by
							// loadPlaylist().
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without opening
					// anything.
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// AudioService, the broadcast and currentPlaylist get the expanded playlist.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is kept because the playlist variable may be replaced or set to null
					// below.
					String playlistId = playlist.id;
					Resources res = null;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so with the flag set this is true and
					// savePlaylist later reports ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts skips the work entirely.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((res = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = 
									res.getStringArray(descriptionsId);
							String[] trackTypeStrings = 
									res.getStringArray(trackTypesId);
							// The expander is created from only the id and title, so the look of
							// the current playlist is copied across.
							playlistExpander.theme = playlist.theme;
							playlistExpander.foreground = playlist.foreground;
							playlistExpander.background = playlist.background;
							playlistExpander.accent = playlist.accent;
							playlist = playlistExpander.addTracks(
									files, 
									titles, 
									descriptions, 
									trackTypeStrings)
										 .build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Expander cancellation wins even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(EXPANDED);
						// AudioService gets the playlist before the broadcast, and the broadcast
						// sets currentPlaylist before the optional save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist, filename);
						}
						if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; this first write covers the time spent reading
				// the intent.
				setStatus(SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * EXTRA_STATUS carries whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is handed over through the static field,
			// the broadcast only carries its id.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist,
											String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is handed over through the static field,
			// the broadcast only carries its id.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these and the main thread reads or writes them in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private static final String ACTION_PREFIX = 
			"com.velvinia.instrumentalmusic.Audio462893."
			+ "PlaylistManager.";
	/**
	 * Drops the trailing dot, so the file name is the prefix without it.
	 */
	private static final String PREFERENCES_FILENAME = ACTION_PREFIX
						.substring(0, ACTION_PREFIX.length() - 1);
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	
	private static final String EXTRA_PREFIX = 
			"com.velvinia.instrumentalmusic.PlaylistManager"
			+ ".extra.";

	/**
	 * Holds the same string as EXTRA_PREFIX, so status and the other extras share one namespace.
	 */
	private static final String EXTRA_BROADCAST_PREFIX = 
			"com.velvinia.instrumentalmusic.PlaylistManager"
			+ ".extra.";

	private static final String EXTRA_STATUS = EXTRA_BROADCAST_PREFIX
															+ "STATUS"; 
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
															+ "PLAYLIST_ID"; 
	private static final String BROADCAST_PREFIX = 
			"com.velvinia.instrumentalmusic.Audio462893.PlaylistManager"
			+ ".broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX
															+ "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	/**
	 * Key inside the preferences file under which setStatus stores the status name.
	 */
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	private static Playlist currentPlaylist;
}
