/*
 * Runs an audio playlist screen. It builds or loads a track list, shows it in a RecyclerView, and
 * drives playback in AudioService by sending it play, pause, stop, next and previous intents.
 * Broadcasts from the service are mirrored in a seek bar, time labels, a title line and the play
 * and pause buttons. The list comes either straight from four string-array resources or from
 * Audio462913_PlaylistManager, which loads, expands or saves it in a service and hands the result
 * back through a static slot plus a broadcast. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the activity's list and the service's list. Context-menu
 * actions set system sounds after permission steps, share text, show track metadata dialogs, and
 * drive downloads through AudioCacheService.
 */
package com.velvinia.instrumentalmusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio playlist activity.
 * <p>
 * This activity displays a list of tracks, allows the user to start, pause, and stop playback, and shows the
 * current playback state and selected track title.
 */
public class Audio462913 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    // Saved instance state keys
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Written only while a metadata query is pending, as the pending item itself. onCreate treats
     * its presence as track info still pending and schedules the playlist load with a max age of 0
     * instead of one day.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Stores lastBadHtml, the uri whose last stream query reported an error. Restoring it in
     * onCreate keeps differsFromLastBadHtml skipping that stream's query after the activity is
     * recreated.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * These two flags survive recreation so that onCreateOptionsMenu can keep the refresh item and
     * expand its progress view once the new menu exists.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Location of shared preferences data
    private static final String AUDIO_ACTIVITY_PREFERENCES = "com.velvinia.instrumentalmusic.AudioActivity";
    /**
     * These three keys go to the activity's own getPreferences file. The two mode keys below go to
     * AUDIO_ACTIVITY_PREFERENCES through getAppPrefs.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Both modes are stored as enum names and parsed back with valueOf. A stored string that
     * matches no constant makes valueOf throw IllegalArgumentException instead of falling back to
     * the default.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * These values go to SetRingtoneService as the RINGTONE_TYPE extra and pick a label in
     * ringtoneTypeLabel. Any other value makes that method throw.
     */
    private static final int WHICH_RINGTONE = 1;
    private static final int WHICH_NOTIFICATION_SOUND = 2;
    private static final int WHICH_ALARM_SOUND = 4;

    /**
     * Used both as the runtime permission request code and as pendingRequestCode.
     * ensureStoragePermissionAndSetRingtone and onRequestPermissionsResult each map them one to
     * one onto the WHICH_ values: 1 to ringtone, 2 to notification, 3 to alarm.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Matched in onActivityResult when the system write-settings screen returns. It differs from
     * the storage codes 1 to 3, so the two kinds of result are never confused.
     */
    private static final int REQUEST_WRITE_SETTINGS_RESULT = 50;
    /**
     * Both fields are -1 while no system-sound request is pending. pendingTrackIndex holds the
     * playlist index of the item, not a WHICH_ value.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The -1 value doubles as the "not set" marker for appNameRes and for the colors passed to
     * applyThemeColors and onToolbarSwatchReady.
     */
    private static final int INVALID_COLOR = -1;

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * passes it this activity on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True when the track arrays must be expanded by the playlist manager. It gates saving in
     * onStop, reloading in onRestart, and the refresh action, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both a list and a bound service exist restarts playback at
     * track 0, unless an autoPlayTrack is waiting. onCreate clears it.
     */
    private boolean playlistPendingRefresh;
    private boolean retainingInstance;

    // Current playback state
    private String statusText;

    private AudioService audioService;  // Service which hosts the player
    private int autoPlayTrack = -1;     // Track to auto-play when the activity was started with one
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;       // Is audio service bound?
    /**
     * Set as soon as bindService is called and cleared in onStop. It stops onStart from binding
     * twice while the first bind has not yet connected, and it lets onStop unbind a bind that is
     * still pending.
     */
    private boolean serviceBinding = false;     // Is audio service binding?
    /**
     * On connect, the service reference is adopted and the controls are redrawn. A paused current
     * list restarts the blink. The activity's list and the service's list are then reconciled, any
     * requested autoplay or pending refresh starts, and the shuffle and repeat indicators are
     * redrawn from the stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Service is connected to client
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The service comes from a reference held by the binder. The checks below on
            // audioService cover the case where that reference yields null.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBarAndControls();
            // A paused track is shown by blinking the current-time label. The blink timer is
            // restarted here because onStop stopped it while the activity was in the background.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list receives the activity's list with startIndex 0
                // and setAutoStart(false), so binding by itself asks for no playback.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
                    // Copy activity's loaded playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.sameAs(servicePlaylist)) {
                    // Activity now holds the playlist instance the service is using
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the same shared instance, so the rows show the
                    // index and state of the list the service is actually using.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Play selected track or re-start first track, if one was requested
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack is reset to -1 after one use, so a later reconnection does not
                    // start the same track again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPendingRefresh = false;
                } else if (playlistPendingRefresh) {
                    playTrackAt(0);
                    playlistPendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());     // Update shuffle and repeat mode buttons
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. The audioService field keeps its last value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    // Service and service connection to handle audio cache service calls
    private AudioCacheService audioCacheService;    // Service which manages audio cache
    private boolean cacheServiceBound;              // Is audio cache service bound?
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Service is connected to client
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            // The shared index file is selected first, and then this screen's own index file is
            // merged into it, so the merge lands in the shared index.
            audioCacheService.setCurrentFile("audio_cache.dat"); // Load index of cached audio files
            audioCacheService.mergeCacheFile("Audio462913_cache.dat");   // Merge changes from this activity's index file
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private CacheApi cacheSession;

    // Receiver to handle updates broadcast by audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver to handle updates broadcast by set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver to handle updates broadcast by playlist manager service
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate. All three receivers register with it in onStart and unregister in
     * onStop, so service broadcasts reach this screen only between those two calls.
     */
    private LocalBroadcastManager broadcastManager;

    private PlaylistCacheSyncTask cacheSyncTask;    // Used to check if cache items no longer exist
    /**
     * applyThemeColors, called at the end of onCreate, replaces both colors. The play controls use
     * activeColor, and the shuffle and repeat indicators use inactiveColor when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // UI elements for playback control
    private SeekBar seekBar;                // Current position within the track being played
    private TextView currentTimeView;       // Current playback position
    private TextView totalTimeView;         // Total duration of track being played
    private TextView trackTitleView;        // Track title
    private ImageButton playButton;         // "Play" widget
    private ImageButton pauseButton;        // "Pause" widget (optional)

    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused. stopBlinking stops the timer and forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });
    /**
     * Holds the visibility the next tick will apply before being flipped. Starting at false means
     * the first tick hides the label.
     */
    private boolean progressBlinkVisible = false;

    private Playlist playlist;

    /**
     * The scroll offset of the track info dialog. It is saved with the instance state, applied
     * after the description text is set, and reset to 0 for each new query.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * One Toast is reused, so a new message replaces the text of the one already showing instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Created when the activity is constructed, so it posts to the main thread. The metadata
     * callbacks use it to touch dialogs and fields from there.
     */
    private final Handler handler = new Handler();

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The INVALID_COLOR value is only an "unset" marker here. onCreate resolves the app name
     * resource once, and share texts use it when nothing is playing.
     */
    int appNameRes = INVALID_COLOR;
    private int toolbarColor;

    /**
     * These flags decide which entries onItemContextMenu adds, and onContextItemSelected checks
     * them again before acting. All start true, and no code here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private int displayRotation = -1;

    /**
     * The track info fields feed dialog 2. onPrepareDialog hides the heading, rule and text of any
     * field that is null or empty. All of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Non-null from the moment a track info row is chosen until its query ends, fails or is
     * cancelled. While set, onSaveInstanceState stores it and onCreate treats track info as
     * pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata query. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared by every success and failure path.
     */
    MetadataTask trackInfoTask;
    /**
     * Written from the stream query's error callback and read in onPrepareDialog and
     * onSaveInstanceState. Being volatile makes a write from another thread visible to those
     * reads.
     */
    volatile String lastBadHtml;

    /**
     * Lowercases the type and adds a suffix, so "Audio" yields "audio_event".
     */
    private static String buildEventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }
    /**
     * True only for MEDIA_MOUNTED. A read-only mount reports a different state and counts as not
     * mounted, so no system sound is set then.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Maps a WHICH_ value to a localized label used inside toast messages. Any other value, for
     * example 3, throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int which) {
        String label;
        switch (which) {
            case WHICH_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case WHICH_ALARM_SOUND:
                label = getString(R.string.alarm_sound);
                break;
            case WHICH_NOTIFICATION_SOUND:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
        }
        return label;
    }
    /**
     * Defaults to true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE counts as lacking a phone. That case hides the ringtone menu entry and
     * refuses to set a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {    // No phone line?
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }
    /**
     * From API 23 (M) the user must grant each app permission to change system settings. Earlier
     * versions grant it with the install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }
    /**
     * Compares lists only. The result is true whenever the service holds a list that sameAs
     * considers equal to this one, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist());
    }
    /**
     * Requires a connected cache service and a non-empty file name. It then resolves the name to a
     * full path through the service and checks that the file exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences. With a list it also stores the playback state name and the current index.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    // Also save current playlist, if any
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Expands the refresh item's action view when the menu already exists. Before that,
     * startProgressWhenReady is set so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the progress view if there is one. The flag is always cleared, so a menu built
     * later will not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * The mode is applied to the activity's list and to the service's list, then persisted, then
     * optionally toasted. When both references are one instance, the list is shuffled only once.
     * A service list that is another instance, even of the same list, is shuffled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode how, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = how;
            if (how == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = how;
            if (how == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.isSameInstance(playlist))) {
                    servicePlaylist.shuffle();  // If service is playing a different playlist, shuffle it independently
                }
            }
        }
        // The indicator and the preference use the requested mode even when neither list exists.
        // getShuffleMode then returns it when the next list is built.
        updateShuffleIndicator(how);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, how.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * SEQUENTIAL restores the plain shuffle icon tinted inactive. SHUFFLE keeps the current icon
     * and tints it active. The default branch tints inactive and returns before the shared tint
     * line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode how) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (how) {
                case SEQUENTIAL: {
                    // Shuffle off
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    // Shuffle on
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The mode goes to the service through its setter and onto the activity's list directly. Then
     * the indicator is redrawn, the enum name is committed to the shared preferences, and an
     * optional toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode how, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(how);
        }
        if (playlist != null) {
            playlist.repeatMode = how;
        }
        updateRepeatIndicator(how);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, how.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon in the
     * active color, and ALL_TRACKS shows the repeat icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode how) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (how) {
                case OFF: {
                    // Repeat off
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    // Repeat current track
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    // Repeat all tracks
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The label is looked up lazily and cached. onStop drops other cached views, and a layout
     * without the label simply leaves the call with no effect.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * statusText is recorded even when the view is missing. Other code compares it with the
     * no_track string, and it is saved and restored across recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    /**
     * Pause is shown only when isPlaying is true and this list is the service's list. Otherwise
     * play is shown. Exactly one of the two is VISIBLE and the other is GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Null and empty messages are ignored. The single Toast is created once with empty text and
     * then given new text for each message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds string describing audio track.
     *
     * @param audioItem Audio item to describe
     * @return String describing the item
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingString = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                // Build a "now playing" string of the track title (and optional album title, artist name, and/or year)
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song", album "Best", no artist and year "1999" give "Song
                // (Best, 1999)". An item with a URL then gets a space and its uri appended.
                // Without a title, only the uri is used.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingString = title;
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingString = audioItem.uri;
                }
            }
        }
        // The result is formatted through listening_to unless nowPlayingString stays empty.
        return nowPlayingString.length() > 0 ? getString(R.string.listening_to, nowPlayingString) : nowPlayingString;
    }
    /**
     * Configures and processes an intent to set an item from the current playlist as the system ringtone, alarm sound, or notification sound.
     * @param index  Ordinal position of item in the current playlist
     * @param which  Which sound (ringtone, alarm, or notification) to set system sound to
     */
    private void setRingtoneFromItem(int index, int which) {
        // The checks run in order: storage mounted, list present, valid index with an item, item
        // not live, and telephony for ringtones only. Each failure shows a long toast and starts
        // no service. For example, a notification sound on a device without a phone passes,
        // because the telephony check applies only to WHICH_RINGTONE.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live items cannot be set as a sound. The toast names the kind of sound
                    // through ringtoneTypeLabel.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(which)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (which == WHICH_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the list's folder and the sound type travel as extras. The
                        // outcome comes back as RINGTONE_SET or ERROR broadcasts delivered to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(which)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Makes sure storage can be written, then sets an item from the current playlist as a system sound.
     * @param requestCode Request code indicating which action is pending.
     * @param index       Ordinal position of item in the current playlist
     */
    private void ensureStoragePermissionAndSetRingtone(final int requestCode, final int index) {
        // The request code and the item index are parked first, because the permission result
        // callback carries only the request code. onRequestPermissionsResult reads the index back
        // from pendingTrackIndex. Both fields return to -1 on denial, on cancel, and after the
        // sound is set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains the request first.
            // OK then asks for the permission using pendingRequestCode, while Cancel or back
            // clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio462913.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the request goes out at once. The answer arrives in
                // onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have sufficient permission, so do whatever it was the user wanted.
            switch (requestCode) {
                case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneFromItem(index, WHICH_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneFromItem(index, WHICH_NOTIFICATION_SOUND);
                    break;
                case REQUEST_EXTERNAL_STORAGE_ALARM:
                    setRingtoneFromItem(index, WHICH_ALARM_SOUND);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared after the direct path, so a later activity result or
            // permission callback finds nothing parked.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param requestCode Request code indicating which action is pending.
     * @param index       Ordinal position of item in the current playlist
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Parks the action and the index, then asks for confirmation. OK opens the system
        // write-settings screen for this package with REQUEST_WRITE_SETTINGS_RESULT, and
        // onActivityResult continues with the storage step when the grant is present.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvinia.instrumentalmusic"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RESULT);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Builds an AlertDialog to ask user for confirmation.
     *
     * @param message          Message to display in dialog
     * @param onClickListener  Listener for OK and Cancel button presses
     * @param onCancelListener Listener for if user cancels the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing by back or an outside touch goes to the
        // cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only for a non-null uri that differs from the last failed one. A live item with a null
     * uri therefore skips the network query and gets empty stream info.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }
    /**
     * Clears the query state at once. Then, on the main thread, it removes progress dialog 3,
     * fills the track info fields and shows dialog 2. Artist, album and year are always blank
     * here, and only the title, stream info and description come from the arguments.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null or the shared empty instance means no stream data. The title is then
                    // the item's own title and the stream section stays hidden.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator"); // Platform dependent separator
                        // A non-empty stream name is put below the title after a blank line. For
                        // example, title "Radio" with name "Jazz" becomes "Radio", an empty line,
                        // then "Jazz".
                        trackInfoTitle = shoutcastInfo.getName().length() > 0 ? audioItem.title + separator + separator + shoutcastInfo.getName() : audioItem.title;
                        // The stream section is five lines: status (online when the online count
                        // is non-zero), current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * Moves the list's current index first, then reads the item at that index from the adapter.
     * Only with an item and a service object does it hand the list to the service and start the
     * play action with TRACK_INDEX. An unbound service is bound with the same intent. Otherwise
     * the controls are redrawn at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        // The adapter is read without a null check on recyclerView, which onCreate sets before any
        // list can exist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio462913.this, audioService.getClass());
            intent.putExtra("com.velvinia.instrumentalmusic.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view forces the title check in updateSeekBarAndControls to
            // take the new track's title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Force complete update of seek bar, title, total time, etc.
                updateSeekBarAndControls();
            }
        }
    }
    /**
     * Falls back to SEQUENTIAL when nothing is stored. The fallbacks in getShuffleMode run only
     * when getAppPrefs returns null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }
    /**
     * The stored preference takes precedence. The activity's list, then the service, then
     * SEQUENTIAL are used only when no preferences object is available. getRepeatMode follows the
     * same order with OFF as its last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if ((audioService != null)) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if ((audioService != null)) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * A named file is shared by every component that opens it by this name, unlike getPreferences,
     * which is private to this activity class. That is why the modes live here while the scroll
     * state does not.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
    }
    /**
     * Describes a list with this screen's storage key, the current modes and this class name as
     * its id, without adding the tracks. The four track arrays go to the manager as resource ids
     * instead. The refresh progress shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        // Start the playlist manager service
        final Intent intent = new Intent("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio462913_PlaylistManager.class);
        // Build a playlist for the service to expand
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = "Audio462913/playlist_3";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist playlistToExpand = builder.build();
        // Pass current playlist to service
        Audio462913_PlaylistManager.setLastPlaylist(playlistToExpand);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462913_track_files);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462913_track_titles);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462913_track_descriptions);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462913_track_types);
        // Add additional output configuration information
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio462913_playlist.json");
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * Scrolls to the row stored by saveListState, or to row 0 when nothing has been stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Creates the adapter once and afterwards only swaps its list, then restores the scroll. A
     * requested track, or track 0 for a pending refresh, plays only when the service is active, or
     * paused on a different list. For example, with the service paused on this same list and
     * autoPlayTrack 2, nothing plays, yet autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is given this activity three times, as context, click listener and
        // context-menu listener, which routes row clicks to onItemClick and long presses to
        // onItemContextMenu.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio462913);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if ((playlist != null) && (audioService != null)) {
            // Play the requested track, or the first track if a refresh is pending
            if ((autoPlayTrack >= 0)) {
                boolean differentPlaylists = !playlist.sameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && differentPlaylists)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistPendingRefresh = false;
            } else if (!playlistPendingRefresh) {
                return;
            } else {
                boolean differentPlaylists = !playlist.sameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && differentPlaylists)) {
                    playTrackAt(0);
                }
                playlistPendingRefresh = false;
            }
        }
    }
    /**
     * The manager answers with PLAYLIST_LOADED when the saved file is usable, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void schedulePlaylistLoad(long maxAgeMilliseconds) {
        // Start the playlist manager service to load the last saved playlist, or re-expand it if it is older than maxAgeMilliseconds
        Intent intent = new Intent("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.action.LOAD", null, this, Audio462913_PlaylistManager.class);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio462913_playlist.json");
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Call the {@link Audio462913_PlaylistManager} service to save the current playlist.
     */
    private void savePlaylist() {
        // Start the playlist manager service
        Intent intent = new Intent("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.action.SAVE", null, this, Audio462913_PlaylistManager.class);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio462913_playlist.json");
        // Pass current playlist to service
        Audio462913_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                // Callers have already stored the new list in the playlist field, so this test
                // asks whether the service was given that same instance earlier.
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when it still points at the
                    // item the service reports as current. Otherwise the item is looked up by
                    // identity and then by uri.
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service had a list, including the same-instance case, so the
                // new list always carries the current playback state.
                newPlaylist.playbackState = audioService.getState(); // Record current playback state
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Acts only once the time label has been found. Forcing it visible keeps a stop in the middle
     * of a blink from leaving the label hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Looks up the seek bar again on each call, because onStop drops it. For this list in the
     * service, the bar is enabled and filled from the service and a seek listener is installed.
     * Otherwise the bar is disabled and zeroed, the no_track title is shown, blinking stops, and
     * every row is redrawn.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when the view was dropped, no
                    // status is recorded, or the label still reads no_track. An error or status
                    // message set by a broadcast therefore stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    String position;
                    // A position of -1 from the service is shown as 0:00 with the bar at 0. The
                    // duration below uses the same -1 rule.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        position = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);
                    progress = audioService.getDuration();
                    setTotalTimeText((progress != -1) ? TimeFormat.format(progress) : "0:00");
                    if (audioService.isPlaying()) {
                        // The first progress tick runs one second later. progressUpdater then
                        // reposts itself every second while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags reach seekTo. The setProgress calls made by updates
                        // arrive with fromUser false, so they never loop back into a seek.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends its chain once the service stops playing or onStop has set seekBar to null. The next
     * Playing broadcast calls updateSeekBarAndControls, which starts a new chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Only care if seek bar still exists...
                if (seekBar != null) {
                    // Update current position
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        // check back later
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called when a track is selected in the list.
     *
     * @param index Ordinal position of selected item in recycler view
     */
    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry carries its action in the group id and the playlist index in the item id, and
     * onContextItemSelected decodes both. The menu stays empty for an invalid index or a null
     * list.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info. It is offered only when the row has an item, because
                // the query needs one.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items in line with the files on disk and the current playback.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * owner has to be assigned before execute. doInBackground reads its list and both service
         * fields on the background thread.
         */
        Audio462913 owner;

        /**
         * Walks the list and compares each item with its cache index entry. Pinned entries are
         * unpinned unless keep-offline is on and the file exists, and downloaded entries are
         * pinned or reset the same way. Queued entries are re-queued for auto-download, and stale
         * playing or streaming marks become STOPPED. With a service, the current item's entry also
         * gets STREAMING, PLAYING or PAUSED. The loop stops early once cancelled, and the result
         * says whether anything changed.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = owner.playlist;
            boolean listChanged = false;
            if ((currentPlaylist != null) && (owner.audioCacheService != null)) {
                boolean keepCached = CachePrefs.keepOffline();
                boolean autoDownload = CachePrefs.autoDownload();
                if (owner.audioService != null) {
                    boolean playlistIsPlaying = owner.playlist.sameAs(owner.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty().
                    // isCurrent is then never used alone, because every use is paired with
                    // playlistIsPlaying.
                    AudioItem currentItem = playlistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    listChanged = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem item = owner.audioCacheService.getItem(path);
                                // A pinned entry counts as correct only when keep-offline is on
                                // and the file is still on disk. In every other case it is
                                // unpinned.
                                if (item.pinned) {
                                    // Unpin items whose kept file is missing or which are no longer to be kept
                                    if (!(keepCached && owner.isCachedFilePresent(item.fileName))) {
                                        owner.audioCacheService.setItemPinned(path, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFilePresent(item.fileName)) {
                                        owner.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        owner.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // QUEUED entries are queued again only with auto-download on, and
                                // only for downloadable, non-live items.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrent)) {
                                    // This item is marked as playing or streaming but no longer is
                                    owner.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            if (playlistIsPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // whatever cache state it has.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(path, newState);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded bookkeeping is reconciled.
                    // Playback states are left alone.
                    int count = owner.playlist.size();
                    listChanged = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem item = owner.audioCacheService.getItem(path);
                                if (item.pinned) {
                                    if (keepCached && owner.isCachedFilePresent(item.fileName)) {
                                        continue;   // Cache index state is correct
                                    }
                                    owner.audioCacheService.setItemPinned(path, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && owner.isCachedFilePresent(item.fileName)) {
                                        owner.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        owner.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground comes back as an Object. The rows are redrawn
            // only when something changed and the task was not cancelled.
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio462913_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker, with this activity and a fixed style key as arguments.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen. A grant now present continues to the storage step
        // with the parked action and index, while a refusal clears both.
        if (requestCode == REQUEST_WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                // The platform delivers empty result arrays when a request is interrupted, so that
                // case counts as denial. The index comes from pendingTrackIndex, because the
                // callback carries only the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, WHICH_RINGTONE);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, WHICH_NOTIFICATION_SOUND);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, WHICH_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked pair is cleared after every result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        // The scroll position and playback state are saved each time the screen leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }
    @Override
    public void onStop() {
        // The order is: save the list unless the manager is busy with it, cancel the sync task,
        // unbind, stop the blink, unregister the receivers, drop the cached views, and hide the
        // refresh progress. Each step undoes a matching step in onStart or later.
        super.onStop();
        // Save the current playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio462913_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind audio playback service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in flight, because serviceBinding is included in
            // the test above.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        stopBlinking();
        // Unregister the audio service broadcast receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the set ringtone service broadcast receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the playlist manager service broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Setting seekBar to null also ends any progressUpdater chain at its next tick, and the
        // views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the query and nulling audioService mean that late callbacks meet no query and
        // no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise no
        // value is stored, and onCreate's getInt falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View viewScroller = trackInfoView.findViewById(R.id.scrollview);
                if (viewScroller != null) {
                    trackInfoScrollY = viewScroller.getScrollY();
                    savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onRestart() {
        // On return from stopped, an expandable list is refreshed from the manager's state.
        // EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status
        // does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio462913_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load previously-saved playlist, re-expanding it if it is older than one day
                schedulePlaylistLoad(86400000L);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        // The controls bar is painted with statusBarColor, which is also stored in the
        // toolbarColor field. The toolbarColor parameter shadows that field and is what goes to
        // applyThemeColors.
        if (statusBarColor != INVALID_COLOR) {
            this.toolbarColor = statusBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The toolbarColor here is the method parameter. INVALID_COLOR makes applyThemeColors fall
        // back to the toolbar theme.
        applyThemeColors(toolbarColor);
    }
    @Override
    public void onStart() {
        super.onStart();
        // playerType is refreshed on every start, while the binding intent below always carries
        // PLAYER_TYPE 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // Start and bind the AudioService, if service is not bound
        if (!serviceBound && !serviceBinding) {
            // Marked as binding before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.velvinia.instrumentalmusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.velvinia.instrumentalmusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvinia.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvinia.instrumentalmusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvinia.instrumentalmusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvinia.instrumentalmusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvinia.instrumentalmusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Draws the controls from the current fields. If no service object is known yet, they show
        // the disabled no_track state until onServiceConnected calls this again.
        updateSeekBarAndControls();     // Just for updating UI elements
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either kept and always shown as an action with its icon, or removed.
        // The refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // If progress was requested before the menu existed, showRefreshAction expands it now and
        // clears the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // A false result falls through to super. The repeat options count as handled only when a
        // list exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String nowPlayingString = "";
                // The share text comes from the service's title and url when it has a track, else
                // from the list's current item, else from the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String audioTitle = audioService.getTitle();
                    if ((audioTitle != null) && (audioTitle.length() > 0) && !audioTitle.equals(getString(R.string.no_track))) {
                        nowPlayingString = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString += " ";
                        }
                        nowPlayingString += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // The list's current item is described by buildNowPlayingText, which returns
                    // an empty string for an item without title or uri.
                    nowPlayingString = buildNowPlayingText(playlist.currentItem());
                }
                // An empty text at this point falls back to the app name wrapped in the
                // listening_to format.
                if (nowPlayingString.length() == 0) {
                    // No track playing
                    nowPlayingString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio462913.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry. The repeat submenu starts
        // from the "off" entry and switches for ONE_TRACK or ALL_TRACKS.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeSubMenu = item.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleModeMenuItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItem = R.id.shuffle_mode_off;
                } else {
                    shuffleModeMenuItem = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleModeSubMenu.findItem(shuffleModeMenuItem);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeSubMenu = item.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatModeMenuItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeMenuItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeMenuItem = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = repeatModeSubMenu.findItem(repeatModeMenuItem);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The group id carries the action and the item id carries the playlist index, as set by
     * onItemContextMenu. An item id of -1 has no index and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index placed there by onItemContextMenu.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // This only shows the progress dialog. onPrepareDialog for dialog 3 then starts the
        // metadata query for pendingTrackInfoItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        // Each case acts on the row at menuItemIndex. Cases 1 to 3 go through the write-settings
        // and storage permission chain, and cases 11 to 19 drive downloads and playback for that
        // row.
        switch (groupId) {
            case 1: {
                // Setting a system sound needs the write-settings grant first. Without it the user
                // is sent to settings and the storage step follows in onActivityResult. With it,
                // the storage permission is checked at once.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSetRingtone(REQUEST_EXTERNAL_STORAGE_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, menuItemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSetRingtone(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, menuItemIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSetRingtone(REQUEST_EXTERNAL_STORAGE_ALARM, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_ALARM, menuItemIndex);
                    }
                }
                break;
            }
            case 4: {
                // Shares the row's description. A row whose description comes out empty falls back
                // to the app name.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                // No track playing
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the item and play it when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    // Only downloadable, non-live items are downloaded. The PendingIntent built
                    // below plays this row once the download completes.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // The play intent carries the index, the list id, the manager prefix, the
                        // title, and a nested PendingIntent that reloads the saved list.
                        int pendingIntentId = RequestCodes.next();
                        String itemTitle = audioItem.title;
                        Intent nextIntent = new Intent("com.velvinia.instrumentalmusic.audio.action.PLAY", null, this, AudioService.class);
                        nextIntent.putExtra("com.velvinia.instrumentalmusic.extra.TRACK_INDEX", menuItemIndex);
                        nextIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            nextIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYLIST_ID", playlist.id);
                        }
                        nextIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYLIST_MANAGER_PREFIX", Audio462913_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            nextIntent.putExtra("com.velvinia.instrumentalmusic.extra.TITLE", itemTitle);
                        }
                        // Intent the audio service can use to re-load the playlist
                        Intent loadIntent = Audio462913_PlaylistManager.buildLoadIntent(this, "Audio462913_playlist.json");
                        // The reload intent is wrapped separately, so the audio service can send
                        // it later to rebuild this list.
                        nextIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, pendingIntentId, nextIntent, 0);
                        if (pi != null) {
                            // A connected cache service starts the download directly. Otherwise
                            // the same request, with autoplay, goes out as a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.velvinia.instrumentalmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", true);
                                intent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Without a connected cache service, the download is requested by intent
                        // with AUTOPLAY false. Otherwise it is queued directly.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.velvinia.instrumentalmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a connected cache service. No intent is sent in its place.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups just play the row, through the same path as a tap on it.
                playTrackAt(menuItemIndex);
                trackEvent = true;
                break;
            }
            case 16: {
                // Pause and stop act only when this activity's list is the one in the service and
                // the row is the list's current track. Another list's playback is never touched from
                // here.
                if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    // startIndex and autostart are reset before the pause is sent, as on the other
                    // paths that start the service.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio462913.this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio462913.this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Restart the track from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // If the service is on this row of this list, the service seeks to 0 and the
                    // cached progress is reset. Otherwise only the stored progress is reset. In both
                    // cases the rows are redrawn.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        // Seeking to 0 only affects the service when it is on this row of this
                        // list. The stored progress is reset in both branches whenever the cache
                        // service is connected.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    // The cached copy is deleted through the connected service, or by a DELETE
                    // intent when it is not connected.
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.velvinia.instrumentalmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        if (trackEvent) {
            buildEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog call. Dialog 2 is refilled from the fields, and dialog 3 starts
        // a new metadata query each time it is shown.
        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textViewTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textViewTitle != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textViewTitle.setText(title);
                    }
                    // ---------------------------------------------------------
                    View artistHeading, artistHeadingLine;
                    // Each section below follows one rule: a non-empty value shows its heading,
                    // rule and text, and an empty one hides all three with GONE.
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textViewArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewArtist != null) {
                            textViewArtist.setText(trackInfoArtist);
                            textViewArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.GONE);
                        }
                        if (textViewArtist != null) {
                            textViewArtist.setVisibility(View.GONE);
                        }
                    }
                    // ---------------------------------------------------------
                    View albumHeading, albumHeadingLine;
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView textViewAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewAlbum != null) {
                            textViewAlbum.setText(trackInfoAlbum);
                            textViewAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.GONE);
                        }
                        if (textViewAlbum != null) {
                            textViewAlbum.setVisibility(View.GONE);
                        }
                    }
                    // ---------------------------------------------------------
                    View yearHeading, yearHeadingLine;
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView textViewYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewYear != null) {
                            textViewYear.setText(trackInfoYear);
                            textViewYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.GONE);
                        }
                        if (textViewYear != null) {
                            textViewYear.setVisibility(View.GONE);
                        }
                    }
                    // ---------------------------------------------------------
                    View shoutcastHeading, shoutcastHeadingLine;
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textViewShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewShoutcast != null) {
                            textViewShoutcast.setText(trackInfoShoutcast);
                            textViewShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        }
                        if (textViewShoutcast != null) {
                            textViewShoutcast.setVisibility(View.GONE);
                        }
                    }
                    // ---------------------------------------------------------
                    View descriptionHeading, descriptionHeadingLine;
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView textViewDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHeadingLine != null) {
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (textViewDescription != null) {
                            textViewDescription.setText(trackInfoDescription);
                            textViewDescription.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. The offset is 0 for a fresh query and the saved value after
                                // recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionHeadingLine != null) {
                            descriptionHeadingLine.setVisibility(View.GONE);
                        }
                        if (textViewDescription != null) {
                            textViewDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams are queried for stream data through Downloader. Other items are
                    // queried for tag metadata from an asset or a url.
                    if (audioItem.type.isLive()) {
                        // Streams are only queried again if their last query did not fail
                        if (differsFromLastBadHtml(audioItem.uri)) {
                            // A stream whose last query failed is not queried again. It gets empty
                            // stream info at once through the else branch.
                            pendingTrackInfoItem = audioItem;
                            Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
                                @Override
                                public void onMetadata(ShoutcastInfo metadata) {
                                    showTrackInfo(audioItem, (metadata instanceof ShoutcastInfo) ? metadata : ShoutcastInfo.empty());
                                }

                                @Override
                                public void onError(String url, int resultCode) {
                                    // Recording the uri makes later track info requests for this
                                    // stream skip the query, and it is saved with the instance
                                    // state.
                                    lastBadHtml = audioItem.uri;
                                }
                            };
                            Downloader task = new Downloader(streamListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // pendingTrackInfoItem stays set during the query, so onSaveInstanceState can
                        // store it and onCreate treats track info as pending.
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener trackInfoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                // A null result takes the failure path with result code 0, which
                                // posts TrackInfoFailedRunnable on the main thread.
                                if (metadata == null) {
                                    onFailure(0);
                                    return;
                                }
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (metadata != null) {
                                                audioItem.applyMetadata(metadata);
                                            }
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = audioItem.album;
                                            trackInfoArtist = audioItem.artist;
                                            trackInfoYear = audioItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            public void onFailure(int resultCode) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // Failure clears the query state right away. The main-thread
                                    // work is left to TrackInfoFailedRunnable.
                                    handler.post(new TrackInfoFailedRunnable(Audio462913.this));
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist.folder;
                                // Asset items are opened inside the list's folder when it has one.
                                // Folder "music" and uri "a.mp3" give "music/a.mp3", and an empty
                                // or null folder gives "a.mp3".
                                String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // A file that cannot be opened clears the query state and only
                                // removes the progress dialog. No message is shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(trackInfoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // A null pending item, for example after recreation lost it, removes the
                    // progress dialog and shows an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio462913.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Called once per id until removeDialog discards the dialog, after which the next
        // showDialog creates a fresh one.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(final DialogInterface dialog, final int which) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .create();
                break;
            }
            case 3: {
                // Progress dialog to be displayed while retrieving track meta-data
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running query and removes the dialog,
                // so the next request builds a new one. With no query running, nothing is done.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles SetRingtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvinia.instrumentalmusic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles Playlist Manager service broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the list from the manager's static slot, keep the
            // stored modes, sync the service and redraw. LOADED also saves the list and refreshes
            // the controls and blink, while EXPANDED hides the refresh progress. NOT_LOADED starts
            // an expansion, and an ERROR with ERROR_EXPANDING hides the progress.
            String action = intent.getAction();
            if ("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be decided before playlist is replaced, because sameAs has to compare
                // the service's list with the old activity list.
                boolean setServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));
                // The modes are read from preferences before the swap and written onto the new
                // list, so the stored choices win over those the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio462913_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // The service takes the new list only if it had none or was on the old version
                    // of this list. A service playing some other list is left alone.
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create and expand the list of tracks
                expandPlaylist();
            } else if ("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This decision has to be made before playlist is replaced, just as in the LOADED
                // branch.
                boolean setServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio462913_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the slot held no list, so the progress never stays expanded after
                // an expansion finishes.
                hideRefreshAction();
            } else if ("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvinia.instrumentalmusic.Audio462913.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws on a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this list, so playback of
            // another list never moves these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.velvinia.instrumentalmusic.broadcast.STATE_CHANGED".equals(action)) {
                String audioServiceState = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.STATE");
                intent.getIntExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                // valueOf needs a known state name. A missing STATE extra makes it throw instead
                // of falling to the default case.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioServiceState);
                switch (state) {
                    // Preparing shows pause and zeroes the bar. Stopped zeroes the bar, shows play
                    // and blanks the title. Playing redraws everything. Paused shows play and
                    // starts the blink. The rows are redrawn after every state.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title that already reads no_track is kept, while any other title is
                        // cleared.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the blinking time label.
                        // progressUpdater stops by itself once playing ends.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn for every state, so their per-row playback marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvinia.instrumentalmusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.velvinia.instrumentalmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.velvinia.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.NOW_PLAYING_TEXT");
                // Empty text means there is no current track, so the no_track string is shown.
                if ((text == null) || (text.length() == 0)) {
                    // There is no current track
                    text = getString(R.string.no_track);
                } else {
                    // There's a current track, but nothing is playing
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // For example, a service in Stopped with the title "Song" gets an empty
                        // title, while a title already reading no_track keeps the new text.
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.velvinia.instrumentalmusic.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velvinia.instrumentalmusic.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // INVALID_COLOR derives activeColor from the toolbar theme's icon color. If no theme
        // resolves, activeColor keeps its previous value.
        if (textColor == INVALID_COLOR) {
            int themeRef = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                textColor = ThemeAttrs.iconColor(ThemeAttrs.themeOf(this, themeRef));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by a color derived from the
        // theme when one resolves.
        inactiveColor = activeColor;
        int themeRef = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            inactiveColor = ThemeAttrs.inactiveColor(ThemeAttrs.themeOf(this, themeRef), activeColor);
        }
        // Update ImageView controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Update TextView controls
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // Update remaining control colors (prev/next buttons and shuffle/repeat mode indicators)
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start inactive. updateShuffleIndicator and updateRepeatIndicator switch
        // them to activeColor when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio462913_activity_title);
        // The controls are inflated from the stub before the lookups below, so the play, pause,
        // prev, next and indicator buttons can be found.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View configuredView = viewStub.inflate();
            if (configuredView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Ensure variables are properly assigned to control widgets.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control button routes its clicks to onClick, which dispatches on the view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Setup list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // layoutManager is kept in a field because saveListState and restoreListScroll read and
        // move its scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameRes is resolved only while it still holds the INVALID_COLOR marker.
        if (appNameRes == INVALID_COLOR) {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restoring from before-exit instance state
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The title is restored at once, so a rotation does not flash the no_track text before
            // the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The extras are read only on a fresh start. A recreated activity keeps autoPlayTrack at
        // -1, so the track is not played again.
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is a playlist index, and -1 means none. It is consumed by
            // onServiceConnected or refreshPlaylistAdapter, whichever first has both a list and a
            // service, and is not read again when the activity is recreated.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so a recreation never triggers a restart at track 0.
        playlistPendingRefresh = false;
        // When the manager is already loading or expanding, nothing new is scheduled. Its
        // broadcast delivers the list to PlaylistManagerReceiver.
        if (!Audio462913_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist string arrays need expanding so we can decide whether to show the "Refresh" action
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio462913_track_types, R.array.Audio462913_track_files);
            // An expandable list is never built here. The refresh action is enabled and the saved
            // list is requested from the manager.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Re-expand a saved playlist older than one day, or right away while track info is pending
                schedulePlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // Create the playlist directly from the string arrays and refresh the adapter
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.storageKey = "Audio462913/playlist_3";
                expander = expander.withResources(this, R.array.Audio462913_track_files, R.array.Audio462913_track_titles, R.array.Audio462913_track_descriptions, R.array.Audio462913_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation, both flags already came from the saved state. On a fresh start
            // they are worked out from the track arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio462913_track_types, R.array.Audio462913_track_files);
            }
            if (Audio462913_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once per create.
            displayRotation = display.getRotation();
        }
        // INVALID_COLOR makes the colors come from the toolbar theme. onToolbarSwatchReady may
        // call this again later with a real color.
        applyThemeColors(INVALID_COLOR);
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop go to the service. Prev and next either go to the service or only
        // move the list's selection. The indicators cycle the modes with a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service first, so pressing it takes the
                    // service over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio462913.this, audioService.getClass());
                    // Always start at the playlist's current item
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    // Without a list the play request asks for index 0.
                    intent.putExtra("com.velvinia.instrumentalmusic.extra.TRACK_INDEX", index);
                    intent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio462913.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio462913.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, it moves and plays the previous track.
                // Otherwise only the selection moves and the rows are redrawn, with nothing
                // played.
                if (isCurrentPlaylistPlaying()) {
                    // Have service do the work
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio462913.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move the selection without starting the service
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // The same split applies to next: the service advances when it holds this list,
                // and otherwise the list advances as a manual step without playing.
                if (isCurrentPlaylistPlaying()) {
                    // Have service do the work
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio462913.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move the selection without starting the service
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // getShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode at each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
