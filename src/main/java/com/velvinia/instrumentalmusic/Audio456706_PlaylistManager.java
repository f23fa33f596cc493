package com.velvinia.instrumentalmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous load/save tasks
 * requested in a service.
 */
public class Audio456706_PlaylistManager extends IntentService {

	/**
	 * Shared root of the broadcast and intent action names; getActionPrefix returns it, so
	 * changing it changes every action string senders and receivers must agree on.
	 */
	private static final String MANAGER_PREFIX = "com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.";
	// shared preferences
	private static final String PREFS_NAME = "com.velvinia.instrumentalmusic.Audio456706.PlaylistManager";
	private static final String CURRENT_STATUS_KEY = "STATUS";
	// broadcast action string constants
	private static final String BCAST_ACTION_PREFIX = MANAGER_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = BCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = BCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = BCAST_ACTION_PREFIX + "ERROR";
	// intent action string constants
	private static final String INTENT_ACTION_PREFIX = MANAGER_PREFIX + "action.";
	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
	// intent parameter string constants
	private static final String INTENT_PARAM_PREFIX = "com.velvinia.instrumentalmusic.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = INTENT_PARAM_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PARAM_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = INTENT_PARAM_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = INTENT_PARAM_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PARAM_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = INTENT_PARAM_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = INTENT_PARAM_PREFIX + "STATUS";

	/**
	 * Written on the worker thread and read from onDestroy and broadcastError; updateStatus also
	 * stores it in preferences, which is the copy readStatus sees.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives a single service instance; EXPAND and SAVE both work on whatever was
	 * last stored here.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; stays true for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;

	public Audio456706_PlaylistManager() {
		super("Audio456706_PlaylistManager");
	}

	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPref(CURRENT_STATUS_KEY, newStatus);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call made after updateStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Saves a playlist from a Playlist object and filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			// SAVED is reported only after write returns; an IOException ends in ERROR_SAVING
			// instead.
			playlistLoader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Creates an intent that starts this service to load the given playlist
	 * file without an age limit.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio456706_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load just the Playlist metadata from a Playlist file, unless it is
	 * malformed or unreadable, and then the whole Playlist with all of the
	 * audio tracks.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 *            playlist file age limit
	 * @return playlist object, or null if playlist doesn't meet age
	 *         requirements or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			// Taken before opening the file so the time spent reading does not count toward the
			// file's age.
			long nowMillisecs = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			// On a cancelled open the playlist stays null and the status keeps the value the
			// caller set; a failed one is ERROR_LOADING.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// For example, now 1,000,000 and file timestamp 400,000 give an age of 600,000
				// ms.
				long playlistAgeMillisecs = nowMillisecs - playlistLoader.timestamp;
				// A limit of 0 or less accepts any age; with a limit, a negative age (timestamp
				// after now) counts as stale.
				if (maxAgeMillisecs <= 0
						|| (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
					playlist = playlistLoader.read(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
			} else if (playlistLoader.hasFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Copy the Playlist metadata into a PlaylistExpander, unpack the resource
	 * tables and create a Playlist object to represent the collection of
	 * Audio Items.
	 * 
	 * @param playlistInfo
	 *            Playlist whose IDs and metadata are used for the expanded
	 *            playlist.
	 * @param filesResId
	 *            Resource ID of an array of audio file names.
	 * @param titlesResId
	 *            Resource ID of an array of item titles.
	 * @param descriptionsResId
	 *            Resource ID of an array of item descriptions.
	 * @param trackTypesResId
	 *            Resource ID of an array of track types.
	 */
	private void expandPlaylistAudioResources(Playlist playlistInfo, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
		String playlistId = playlistInfo.id;
		Playlist expandedPlaylist = null;
		// A cancel that arrives before expansion starts is reported with the playlist id and
		// nothing is expanded.
		if (cancelled) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		} else if (playlistInfo != null) {
			Resources resources = getResources();
			if (resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(playlistInfo.id, playlistInfo.title);
				if (playlistExpander != null) {
					// The four arrays are handed to addTracks in this order; a missing extra gives id
					// 0, which getStringArray rejects with Resources.NotFoundException.
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					playlistExpander.title = playlistInfo.title;
					playlistExpander.author = playlistInfo.author;
					playlistExpander.description = playlistInfo.description;
					playlistExpander.genre = playlistInfo.genre;
	                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		// A cancelled expander takes precedence over any result it produced.
		if (playlistExpander != null && playlistExpander.isCancelled()) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else {
			if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
			    // AudioService receives the expanded playlist, and the broadcast makes it current.
			    AudioService.onPlaylistExpanded(expandedPlaylist);
            	if (expandedPlaylist != null) {
            		broadcastPlaylistExpanded(expandedPlaylist);
            	}
				// Saving moves the status on to SAVED or ERROR_SAVING, so EXPANDED is not the
				// final stored status in this case.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
            } else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
	}

	/**
	 * Reads the status of this service.
	 * 
	 * @param context
	 *            Context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(CURRENT_STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(CURRENT_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return MANAGER_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio456706_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio456706_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio456706_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call updateStatus before broadcasting an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(Audio456706_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist already see the expanded
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra(Audio456706_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// interrupt and destroy any loader/expander in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Not applied while status is SAVING, so a write in progress is left to finish.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so a bad filename passes through LOADING to
				// ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms (24 hours); createLoadIntent always
				// passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlistInfo = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three cancel signals counts: the flag from onStartCommand or either
				// helper's own state.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlistInfo != null) {
					if (playlistInfo != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers can fetch the loaded playlist.
                        currentPlaylist = playlistInfo;
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistInfo.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why, for example NOT_FOUND or STALE.
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist already made current by a load or setCurrentPlaylist; otherwise
				// ERROR_EXPANDING with no filename or id.
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename disables saving; a null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					expandPlaylistAudioResources(originalPlaylist, filesResId, titlesResId, descriptionsResId,
							trackTypesResId, filename, saveAfterExpanding);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would only see CANCEL after earlier intents finish.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// interrupt loader in progress
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id ends the service even with intents still queued;
				// onDestroy then cancels the helpers.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
