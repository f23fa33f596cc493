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
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the control buttons and, through refreshPlaylistView,
 * the item-click and context-menu listener that PlaylistAdapter calls back with a row index.
 */
@SuppressWarnings({"unused"})

public class Audio456706 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // Each receiver is created and registered in onStart only while its field is null, and onStop
    // unregisters it and sets the field back to null, so a null field means not registered and no
    // receiver is registered twice.
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    // Receivers registered through this manager only see broadcasts sent with
    // LocalBroadcastManager inside this process, not system-wide broadcasts.
    private LocalBroadcastManager broadcastManager;

    // Background colour for the music controls, taken from onToolbarSwatchReady whenever that
    // reports a swatch other than -1.
    private int toolbarColor;
    // -1 marks the app name resource as unset. onCreate reads it from AppInfo.
    int appNameRes = -1;

    // Flipped by statusBlinker on every run; it decides whether the next run shows or hides the
    // current-time text.
    private boolean blinkState = false;
    // A no-argument Handler is bound to the looper of the thread that creates the activity, so
    // work posted here from the metadata callbacks (removeDialog, showDialog and the track info
    // fields) runs on that thread.
    private final Handler handler = new Handler();
    // Set in playbackConnection.onServiceConnected and cleared in onDestroy; until the bind
    // completes it is null and every control command below is skipped, because each one checks it
    // first.
    private AudioService audioService;
    private ImageButton pauseButton;
    private TextView titleView;
    // Mirror of the title text, written by setTrackTitle even when the view is absent, saved in
    // instance state and compared against the no_track string to decide whether a real title may
    // be replaced.
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    // Sound request waiting for a permission: the request code (1 ringtone, 2 notification, 3
    // alarm) and the playlist index. -1 means nothing is pending; every accept, refusal or cancel
    // path sets both back to -1.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    // serviceBinding is true from the bindService call until onStop, serviceBound from
    // onServiceConnected until disconnection or onStop. onStop unbinds when either is set, so a
    // bind still in flight is released too.
    private boolean serviceBinding = false, serviceBound = false;
    // True when Playlist.isExpandable says the track arrays need expanding; the playlist then
    // comes from Audio456706_PlaylistManager, the refresh menu item is kept, and onStop and
    // onRestart save or reload the playlist file.
    private boolean playlistExpandable;
    // When true, refreshPlaylistView or onServiceConnected plays track 0 once both a playlist and
    // the service exist, then clears it.
    private boolean autoPlayPending;
    private boolean startProgressWhenReady;
    // Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved in
    // instance state so the same menu comes back after recreation.
    private boolean needRefreshAction;

    // Set when the activity hands back a non-configuration instance and cleared at the next
    // onPause.
    private boolean retainingConfig;

    // One Toast reused by showToast, which only changes its text and shows it again, so
    // mode-change messages replace each other on a single Toast object.
    private Toast toast = null;
    // Starting values only; applyToolbarColor, called at the end of onCreate and from
    // onToolbarSwatchReady, recomputes both from the toolbar theme or the reported title colour.
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    // Each run of this runnable flips currentTimeView between visible and invisible.
    // startStatusBlink runs it while playback is paused, and stopStatusBlink stops it and leaves
    // the text visible.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so runs before that
            // lookup change nothing and do not flip blinkState.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private ImageButton playButton;
    // Feature switches, all true here; each one gates both the matching context-menu entry in
    // onItemContextMenu and its handler in onContextItemSelected, so turning one off removes the
    // entry and ignores a stale selection.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Set by cacheConnection when the cache service connects. While cacheService is null,
    // downloads and deletions are sent to AudioCacheService as startService intents, and cancel
    // and progress reset are skipped.
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheApi cacheSession;

    // Rotation of the default display when onCreate ran; -1 until then.
    private int displayRotation = -1;
    // Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
    // a fresh launch and is consumed by whichever of onServiceConnected or refreshPlaylistView
    // first has both a playlist and a service.
    private int autoPlayTrack = -1;

    private static boolean useDefaults = true;

    // Static, so one checker is shared by every instance of this activity; isParentReachable asks
    // it whether the parent screen can be reached.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service and
    // unregistered in onStop.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvinia.instrumentalmusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Turns playback broadcasts from the audio service into updates of the title, seek bar, time
    // text, play and pause buttons and list rows.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service's playlist is sameAs this screen's, so
            // playback started from another playlist does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.velvinia.instrumentalmusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.STATE");
                intent.getIntExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always include a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title at once, shows the pause button and resets
                    // position and time to zero before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopStatusBlink();
                        // The title is blanked only when it holds real text; a title already
                        // showing the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerControls reads duration and position again and, because the
                        // service is now playing, schedules progressUpdater one second later.
                        refreshPlayerControls();
                        updatePlayPauseVisibility(true);
                        stopStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        // While paused the current-time text blinks until another state stops the
                        // blinker.
                        startStatusBlink();
                        break;
                    default:
                        break;
                }
                // Every state broadcast redraws all rows so each row can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvinia.instrumentalmusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as the seek bar progress and as the input to
                    // TimeFormat.format, so it shares the unit of getDuration, which
                    // refreshPlayerControls sets as the bar's maximum.
                    int seekPosition = intent.getIntExtra("com.velvinia.instrumentalmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.velvinia.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text arriving while the
                // service is stopped and a real title is shown becomes "", matching what the
                // Stopped branch does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.velvinia.instrumentalmusic.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velvinia.instrumentalmusic.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.velvinia.instrumentalmusic.extra.ERROR_MESSAGE");
                // A null message leaves the previous title on screen.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Builds share text as title, then artist, album and year in brackets, then the uri when
    // hasUrl is true. For example, title "T" with artist "A" and year "Y" gives "T (A, Y)".
    // Without a title the uri stands alone. A null item, or one with neither, gives an empty
    // string; any other result is wrapped in listening_to.
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri follows the bracketed details after a space, so title T, artist A and
                // url u give "T (A) u".
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Untitled items use the uri whether or not hasUrl is true; a null or empty uri
                // leaves the text empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are dropped before playTrack, which would otherwise store them as the
        // playlist's current index.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsThenSet uses for the system write-settings
        // screen. On return, a granted permission continues a pending sound request with the
        // storage step; a refusal discards the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 without a playlist. Without a bound service the tap does
            // nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent svc = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    svc.putExtra("com.velvinia.instrumentalmusic.extra.TRACK_INDEX",
                            playlist != null? playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist the step is done by the service; otherwise
                // only the local selection moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next mirrors previous, advancing the local selection with MANUAL when the
                // service is not playing this playlist.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 do not carry a playlist index and go straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group ids match onItemContextMenu: 6 track info, 1 ringtone, 2 notification sound,
        // 3 alarm, 4 share. In every group the item id carries the playlist index.
        if (groupId == 6) {
            // Track info only stores the item and shows the progress dialog; onPrepareDialog for
            // dialog 3 starts the metadata fetch for pendingItem.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Below API 23, or once write-settings is granted, the storage permission step runs at
            // once. Otherwise the write-settings screen comes first; e.g. notification sound for
            // item 5 goes requestWriteSettingsThenSet(2, 5), onActivityResult(50),
            // requestStoragePermissionThenSet(2, 5), then setAsSound(5, TYPE_NOTIFICATION).
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            // An item that describeTrack turns into an empty string is shared as
                            // the listening_to text with the app name instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Download and then play: the PLAY intent for AudioService carries the track index,
            // playlist id, manager action prefix and title, and is passed as a PendingIntent with
            // the download request. Live items and items that are not downloadable are ignored.
            case 11:
                if (playlist == null) break;
                AudioItem playTracksItem = playlist.getItem(itemId);
                if (playTracksItem != null && playTracksItem.isDownloadable() && !playTracksItem.type.isLive()) {
                    // Each PendingIntent gets a fresh request code from RequestCodes.
                    // PendingIntents with equal intents and the same request code would otherwise
                    // share one instance.
                    int requestCode = RequestCodes.next();
                    Playlist currentList = playlist;
                    String trackTitle = playTracksItem.title;
                    Intent playIntent = new Intent("com.velvinia.instrumentalmusic.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.velvinia.instrumentalmusic.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                    if (currentList != null) {
                        playIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYLIST_ID", currentList.id);
                    }
                    playIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio456706_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.velvinia.instrumentalmusic.extra.TITLE", trackTitle);
                    }
                    // The playlist load intent is wrapped in its own PendingIntent with a separate
                    // request code and carried inside the play intent.
                    Intent loadIntent = Audio456706_PlaylistManager.createLoadIntent(this, "Audio456706_playlist.json");
                    playIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                        // A bound cache service gets the download call directly; otherwise a
                        // DOWNLOAD intent starts AudioCacheService with the uri, the autoplay flag
                        // and the same PendingIntent.
                        if (cacheService != null) {
                            cacheService.downloadItem(playTracksItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadEvtIntent = new Intent("com.velvinia.instrumentalmusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadEvtIntent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", playTracksItem.uri);
                            downloadEvtIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", true);
                            downloadEvtIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(downloadEvtIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist == null) break;
                AudioItem downloadItem = playlist.getItem(itemId);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                    // Download only, without autoplay: queued on the bound cache service, or sent
                    // as a DOWNLOAD intent with AUTOPLAY false when none is bound.
                    if (cacheService == null) {
                        Intent downloadEvtIntent = new Intent("com.velvinia.instrumentalmusic.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadEvtIntent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", downloadItem.uri);
                        downloadEvtIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", false);
                        startService(downloadEvtIntent);
                    } else {
                        cacheService.queueDownload(downloadItem.uri);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection is ignored.
                if (playlist == null || cacheService == null) break;
                AudioItem cancelItem = playlist.getItem(itemId);
                if (cancelItem != null) {
                    cacheService.cancelDownload(cancelItem.uri);
                }
                break;
            case 14:
            // Both groups play the chosen track exactly like a row click.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService == null || playlist == null) break;
                // Pause, stop and rewind act only when the service holds this playlist and the
                // index is the current one. They also turn off auto-start, so the service does not
                // resume by itself.
                if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService == null || playlist == null) break;
                if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService == null || playlist == null) break;
                boolean notify = false;
                if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                    }
                    notify = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                    notify = true;
                }
                if (notify) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist == null) break;
                AudioItem deleteCachedItem = playlist.getItem(itemId);
                if (deleteCachedItem != null) {
                    // Deleting the cached copy goes through the bound cache service when present;
                    // otherwise a DELETE intent starts AudioCacheService with the track uri.
                    if (cacheService == null) {
                        Intent deleteEvtIntent = new Intent("com.velvinia.instrumentalmusic.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteEvtIntent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", deleteCachedItem.uri);
                        startService(deleteEvtIntent);
                    } else {
                        cacheService.deleteItem(deleteCachedItem.uri);
                    }
                }
                break;
            default:
                // Unknown groups return the superclass's answer; every handled group returns true
                // below, even when its checks made it do nothing.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Builds the controls and list, restores dialog and status state after recreation, then either
    // builds the playlist from resources at once or asks the playlist manager for it, whose answer
    // arrives later through PlaylistManagerReceiver.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456706_activity_title);

        // The stub is replaced by music_controls; with the inflated id set to NO_ID the inflated
        // root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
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

        // Later methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameRes(this);
        }

        // A saved pendingItem means a metadata fetch was running when the activity was destroyed;
        // gettingTrackInfo then marks it so the playlist load below does not use the day-long age
        // limit.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once so it survives recreation before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1,
        // so the requested track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested from it and a plain one is
        // built from the resource arrays right here. When it is busy, its coming broadcast
        // supplies the playlist instead.
        if (!Audio456706_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456706_track_types, R.array.Audio456706_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file may be at most 86400000 ms (24 hours) old unless a track info
                // dialog was showing or being fetched; then 0 is passed.
                loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Uses the same storageKey, source, modes and playlistId as expandPlaylist, so
                // both ways of building give lists for the same storage key and id.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storageKey = "Audio456706/playlist_2";
                Playlist.Builder expander = builder.withResources(this, R.array.Audio456706_track_files,
                        R.array.Audio456706_track_titles, R.array.Audio456706_track_descriptions,
                        R.array.Audio456706_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes whether
            // the playlist is expandable.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio456706_track_types, R.array.Audio456706_track_files);
            }
            // An expansion already under way gets its spinner back here, or later in
            // onCreateOptionsMenu through startProgressWhenReady.
            if (Audio456706_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colours from the toolbar theme until a swatch is
        // reported.
        applyToolbarColor(-1);
    }

    // Contents of the track info dialog; they are saved in onSaveInstanceState and restored in
    // onCreate so the dialog reopens with the same text and scroll offset.
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int dlgId) {
        Dialog dlg;
        View rootView;

        switch (dlgId) {
            case 2:
                // The root view is kept because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll offset.
                rootView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = rootView;

                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(rootView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so the dialog is not saved as
                                // open and the fields are no longer refilled.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so the next
                // showDialog(3) builds a fresh one. It acts only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(dlgId);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar; with sharing off it is removed from the
        // menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and its reference lets startRefreshProgress
        // and stopRefreshProgress expand or collapse its action view. A refresh started before the
        // menu existed starts its spinner here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Any metadata task still running is cancelled and its item dropped so it cannot show
        // dialogs after destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // There is no jump to the current track; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
            // The shuffle choices leave used false, so the item also reaches
            // super.onOptionsItemSelected after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                used = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                used = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only with a playlist; without one the mode stays
                // as it is and the superclass sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                } else {
                    used = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                } else {
                    used = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                } else {
                    used = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition in refreshPlaylistView
                // returns to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                used = true;
                break;
            case R.id.share:
                String title = "";
                // The service's current track is preferred whichever playlist it plays: its title
                // (unless the placeholder) in listening_to, then its url after a space. E.g. title
                // "Song" and url u give listening_to("Song") plus " u".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.currentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                used = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                used = true;
                break;
            default:
                used = false;
                break;
        }

        // A handled item short-circuits, so the superclass is asked only for items this method
        // left unhandled.
        return used || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu entries that match the stored modes are
        // checked, so the checkmarks follow changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                    // Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(repeatModeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is written on every pause so restoreListPosition can return to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dlgId, Dialog dlg) {
        super.onPrepareDialog(dlgId, dlg);
        View descriptionHeading, descriptionLine;
        TextView descriptionText;
        switch (dlgId) {
            case 2:
                // Fields are filled only while the dialog is meant to be showing and its view
                // exists; otherwise the dialog keeps its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // Each section (artist, album, year, stream info, description) follows one
                    // pattern: heading, divider and text are shown when the value is non-empty and
                    // all three are GONE otherwise, so empty sections take no space.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted to the view instead of being done at once,
                                // so it runs after this preparation pass and restores the offset
                                // saved in trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the fetch for the item chosen in onContextItemSelected or
                // restored in onCreate.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // A stream whose uri matches lastBadHtml, the last one whose metadata
                        // failed, skips the network and shows the basic info at once.
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Downloader streamMetadataTask = new Downloader(
                                    new Downloader.DownloadListener() {
                                        @Override
                                        public void onMetadata(ShoutcastInfo info) {
                                            // A null result records the uri as failed and still
                                            // opens the dialog with empty stream info.
                                            if (info == null) {
                                                lastBadHtml = audioItem.uri;
                                                info = ShoutcastInfo.empty();
                                            }
                                            onTrackInfoFetched(audioItem, info);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // onMetadata(null) follows and records the uri.
                                        }
                                    });
                            pendingTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            onTrackInfoFetched(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live tracks read their tags through a TrackInfoListener; assets and
                        // urls use different task types that report to the same listener.
                        pendingItem = audioItem;
                        TrackInfoListener trackInfoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Nothing could be read: the progress dialog closes with a toast.
                                if (info == null) {
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Audio456706_TrackInfoFailedRunnable(Audio456706.this));
                                    }
                                    return;
                                }
                                // The values are copied to finals, the pending fields are cleared,
                                // and the dialog swap is posted to handler instead of being done
                                // in the callback. A missing title falls back to the playlist
                                // item's title.
                                final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = (title != null && title.length() > 0) ?
                                                    title : audioItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
                            pendingTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = this.playlist.folder;
                                // The asset path is the playlist folder plus the uri, e.g. folder
                                // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                                // folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(trackInfoListener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed; the removal is posted so it runs after this preparation call
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context-menu groups, mapped to the ringtone,
        // notification and alarm types. An empty result array, as after an interrupted request,
        // counts as a refusal.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whatever the outcome, the pending request is over.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an expandable playlist is refreshed: a manager status of
        // EXPANDED triggers a new expansion, SAVED a reload with the 24-hour limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus readStatus = Audio456706_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping a non-configuration instance; onPause
        // clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch runs; onCreate takes its presence as "getting
        // track info".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor binding; BIND_AUTO_CREATE creates the
        // service if it is not running. The result arrives in playbackConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velvinia.instrumentalmusic.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Filter for every playback broadcast that AudioServiceReceiver reads, plus
            // TRACK_CHANGED.
            final IntentFilter filter = new IntentFilter("com.velvinia.instrumentalmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.velvinia.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvinia.instrumentalmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvinia.instrumentalmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvinia.instrumentalmusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvinia.instrumentalmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are drawn from whatever service reference is held now; onServiceConnected draws
        // them again once the bind completes.
        refreshPlayerControls();
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // binder.service.get() can yield null; the checks below only act on a non-null
            // service, though serviceBound is still set.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            refreshPlayerControls();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }

            // If the service already holds a non-empty list sameAs this one, the service's
            // instance is adopted so both share one object and the adapter shows it. An empty or
            // null service list receives this playlist instead; a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.sameAs(svcList)) {
                        playlist = svcList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested by the launching intent wins over autoPlayPending, which would
                // play track 0. Either is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // The service is told its current cache file and then merges in the file belonging to
            // this activity.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio456706_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference; only the bound flag and the cache session are
            // cleared.
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop unless the manager reports that it
        // is saving or expanding.
        if (playlistExpandable && !Audio456706_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here matches the bindService calls in onStart and playTrack; both flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        stopStatusBlink();
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are cleared so setTrackTitle and refreshPlayerControls look them up
        // again on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int index) {
        // An invalid index or a missing playlist leaves the menu empty. Track info is offered only
        // for an existing item, and the ringtone entry only on devices with telephony.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneCapable()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio456706_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Always returns "audio_event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch was found; the controls keep their background and only the title
        // colour is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache state of each playlist item with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground reads this field on a background thread without a null check, so it must
         * be set before the task is executed.
         */
        Audio456706 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // keepOffline decides whether downloaded files may stay pinned; autoDownload
                // decides whether queued items are queued again.
                boolean storageAvailable = CachePrefs.keepOffline();
                boolean downloadAllowed = CachePrefs.autoDownload();
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service plays this
                    // playlist; otherwise an empty item is the comparison target.
                    boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned item is unpinned when keepOffline is off or its file is
                                // gone. A downloaded, unpinned item is pinned when its file exists
                                // and keepOffline is on; otherwise its state drops to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are queued again when auto-download is on and they
                                // are downloadable and not live. Items marked playing or streaming
                                // that are not the service's current item of this playlist are set
                                // to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. In any other state the
                            // item is left unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded states are reconciled; items
                    // that need no change skip the changed flag.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boxed result decides the redraw: rows are refreshed only when something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // pendingItem is the track whose metadata the progress dialog waits for and pendingTask the
    // fetch doing it. Both are cleared when the fetch ends or is cancelled, and the task is
    // cancelled in onDestroy.
    MetadataTask pendingTask;
    AudioItem pendingItem;

    // The pending fields are cleared first, then the dialog swap is posted to handler.
    void onTrackInfoFetched(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // A null info, or one that is the same object as ShoutcastInfo.empty(), shows
                    // only the item title and no stream section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A stream name is added after two line breaks, e.g. title "Radio" and
                        // name "Jazz" give "Radio", a blank line, then "Jazz".
                        trackInfoTitle = (info.getName().length() > 0) ?
                                audioItem.title + newline + newline + info.getName() :
                                audioItem.title;
                        // Stream info is five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastText = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // syncNeeded drops to 0 when there is no service or the service holds a list not
            // sameAs the current field, checked before the field is replaced. The extra
            // setPlaylist further down then runs only with a bound service.
            int syncNeeded = 1;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist loadedList;
            if ("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    syncNeeded = 0;
                }
                // The stored modes are read before the field changes and overwrite whatever modes
                // the loaded list carries.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedList = Audio456706_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylistFile();

                    if (syncNeeded != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved playlist was found, the list is built anew by expansion.
                expandPlaylist();
            } else if ("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load, except that no SAVE is started here because
                // expandPlaylist asked the manager to save after expanding.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    syncNeeded = 0;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedList = Audio456706_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (syncNeeded != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after expansion whether or not a list came back.
                stopRefreshProgress();
            } else if (!"com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; SAVED and other statuses are ignored.
                // valueOf throws on a status name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.reset();
                // The index is only carried over when the service list is not already identical to
                // this activity's playlist. The callers assign the new list to the field first, so
                // this compares the service's copy against the new one.
                if (!svcList.isSameInstance(playlist)) {
                    if (!svcList.sameAs(newList)) {
                        return;
                    }
                    // The service list's current index is kept when it still points at the item
                    // the service is playing. Otherwise the playing item is searched in the new
                    // list, first as an item and then by uri; e.g. an item found at 5 makes 5
                    // current.
                    int nowPlaying = svcList.getCurrentIndex();
                    if (nowPlaying == -1 ||
                            !AudioItem.isSameItem(svcList.getItem(nowPlaying), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            nowPlaying = newList.indexOf(audioItem);
                            if (nowPlaying == -1) {
                                nowPlaying = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            nowPlaying = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // untouched.
                    if (newList.isValidIndex(nowPlaying)) {
                        newList.setCurrentIndex(nowPlaying);
                    }
                }
                // The new list takes the service's playback state so rows show the same state.
                newList.playbackState = audioService.getState();
            }
            // Reached when the service list is null, or is this playlist instance, or is sameAs
            // the new list; a service holding another playlist returned above and keeps it.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    // The activity's list is shuffled when shuffle turns on. The service list is only shuffled
    // when it is a different object from this list. The mode is saved as "PLAYLIST_MODE", and a
    // null or empty message shows no toast.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist svcList;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle() runs on every request for SHUFFLE, even when the mode was already
                // SHUFFLE.
                playlist.shuffle();
            }
        }

        svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !svcList.isSameInstance(playlist))) {
                svcList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // loadShuffleMode reads this key back, so the choice overrides the modes of later
                // playlists. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SHUFFLE keeps the current drawable and tints it with the highlight colour;
            // SEQUENTIAL resets the drawable and dims it.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // The service and the playlist each get the mode, the indicator changes, and the mode is saved
    // under REPEAT_MODE, the key loadRepeatMode reads. A null or empty message shows no toast.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat
            // drawable; the two active modes are tinted with the highlight colour and OFF with the
            // dim colour.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Both indicators follow the stored modes, which take precedence over those of the playlist
    // and the service.
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setAsSound(int itemIndex, final int type) {
        Playlist currentList;

        // Checks run in order: mounted external storage, a playlist, a valid index with an item,
        // not a live stream, and telephony for ringtones. Each failure shows its own toast and
        // stops.
        if (isExternalStorageMounted()) {
            currentList = playlist;
            if (currentList != null) {
                AudioItem audioItem = null;
                if (currentList.isValidIndex(itemIndex)) {
                    audioItem = currentList.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, its folder and the RingtoneManager type;
                    // its result comes back as a broadcast to SetRingtoneReceiver.
                    Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                    svc.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.AUDIO_FOLDER", currentList.folder);
                    svc.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(svc);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {
        // The request is recorded first so onRequestPermissionsResult and the dialog listeners
        // know which type and track to continue with.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        boolean permissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            // When the system asks for a rationale, the explanation dialog comes first; only its
            // positive button requests the permission, with pendingRequestCode as the request
            // code. The other button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio456706.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // The permission request uses the sound request code (1, 2 or 3), which
                // onRequestPermissionsResult maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // With the permission already held the sound is set at once and the pending request
            // cleared; codes other than 1 to 3 do nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
        // The explanation dialog is always shown first; its positive button opens the system
        // write-settings screen for this package with request code 50, continued in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvinia.instrumentalmusic"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons, which tell themselves apart by the which
        // argument, so only BUTTON_POSITIVE proceeds.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void expandPlaylist() {
        // The manager receives an empty playlist carrying the current modes, storage key and id,
        // plus the resource array ids and file name to expand it from. It is asked to save after
        // expanding, and the result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent svc = new Intent("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio456706_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storageKey = "Audio456706/playlist_2";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio456706_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio456706_track_files);
        svc.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio456706_track_titles);
        svc.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio456706_track_descriptions);
        svc.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio456706_track_types);
        svc.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME",
                "Audio456706_playlist.json");
        svc.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshProgress();
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules out
        // ringtones.
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once with the activity as its listeners; later calls only swap in
        // the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio456706));
        } else {
            PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (itemAdapter != null) {
                itemAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Pending auto-play needs both a playlist and the service. It plays only when the service
        // is active, or paused on a different playlist, so a paused track of this playlist is not
        // replaced. Without a service both values stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when getPrefs does, since a missing key defaults to
        // OFF, so the playlist and service fallbacks apply only then.
        Playlist.RepeatMode prefsRepeatMode = loadRepeatMode();
        if (prefsRepeatMode == null) {
            if (playlist != null) {
                prefsRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                prefsRepeatMode = audioService.getRepeatMode();
            } else {
                prefsRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return prefsRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode prefsShuffleMode = loadShuffleMode();
        if (prefsShuffleMode == null) {
            if (playlist != null) {
                prefsShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                prefsShuffleMode = audioService.getShuffleMode();
            } else {
                prefsShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return prefsShuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the modes, kept apart from the per-activity preferences
        // that store the list position.
        return getSharedPreferences("com.velvinia.instrumentalmusic.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws when the stored string is not a RepeatMode constant name.
        return prefs == null? null : Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs == null? null : Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void restoreListPosition() {
        // getPreferences uses this activity's own preferences file; without a saved value the list
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;

        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) return;

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // The playlist's playback state and current index are saved beside the scroll
                // position.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isCachedFileAvailable(String path) {
        // Requires a bound cache service and a non-empty path; the path is resolved through
        // getItemPath and checked on disk, so a null or empty file name counts as not available.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    private boolean isNewHtml(String uri) {
        // Only the most recent failing uri is remembered: after stream A fails and then stream B
        // fails, A is fetched again.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's list is sameAs this playlist, whether it is playing, paused
        // or stopped.
        return audioService != null &&
                playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no write-settings permission to check, so writing is always
        // allowed.
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up fresh on each call; without it nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Without a service, or with one on another playlist, every control is reset to the idle
        // state with the no_track title.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title replaces the shown one only when no title view was found yet or no
            // real title is shown, so error and status texts stay visible.
            if (titleView == null ||
                    statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTitle());
            }
            int pos = audioService.getPosition();
            String text;
            // A position or duration of -1 shows "0:00".
            if (pos != -1) {
                seekBar.setProgress(pos);
                text = TimeFormat.format(pos);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTimeText(text);
            int duration = audioService.getDuration();
            if (duration != -1) {
                text = TimeFormat.format(duration);
            } else {
                text = "0:00";
            }
            setTotalTimeText(text);
            // While playing, progressUpdater starts one second later and keeps itself going.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on each call. User drags seek the service only when it plays this
        // playlist, while the time text always follows the drag.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The buttons follow the service's real state, whichever branch above ran.
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    // Reads the position once a second and reposts itself only while the service is playing; after
    // a pause or stop it ends, and refreshPlayerControls starts it again.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int pos;
            String text;

            pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                text = TimeFormat.format(pos);
            } else {
                seekBar.setProgress(pos);
                text = "0:00";
            }
            setCurrentTimeText(text);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause is shown only when playback runs on this playlist; in every other case the play
        // button is shown, so exactly one of the two is visible.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Views are looked up lazily on first use because the controls come from a ViewStub.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is absent, so onSaveInstanceState still saves the
        // latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // If the refresh menu item does not exist yet, startProgressWhenReady remembers the request so
    // onCreateOptionsMenu can start the spinner later.
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // The deferred start flag is cleared too, so a menu built later does not start the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    private void stopStatusBlink() {
        // Stopping takes effect only once the time view has been found, and it always leaves the
        // view visible.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager answers with PLAYLIST_LOADED when a usable file exists and
        // PLAYLIST_NOT_LOADED otherwise; maxAge goes to it unchanged in milliseconds.
        Intent svc = new Intent("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.action.LOAD",
                null, this, Audio456706_PlaylistManager.class);
        svc.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME",
                "Audio456706_playlist.json");
        svc.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index becomes current even when nothing can play, so the selection still moves
            // without a service.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter; a null item or a missing service stops here without
        // playing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service gets this playlist, auto-start is turned off, and the PLAY action
            // carries the chosen index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent svc = new Intent(audioService.getPlayAction(),
                    null, Audio456706.this, audioService.getClass());
            svc.putExtra("com.velvinia.instrumentalmusic.extra.TRACK_INDEX", index);
            startService(svc);
            // The title view is looked up again so the next title update finds it.
            titleView = null;
            // Without a bound service the same intent is used to bind, and onServiceConnected
            // draws the controls; otherwise they are drawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    private void savePlaylistFile() {
        Intent svc = new Intent("com.velvinia.instrumentalmusic.Audio456706.PlaylistManager.action.SAVE",
                null, this, Audio456706_PlaylistManager.class);
        svc.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME",
                "Audio456706_playlist.json");
        // The playlist is handed to the manager before the SAVE action starts, using the same file
        // name as LOAD and EXPAND.
        Audio456706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Empty messages are ignored; otherwise the one shared Toast gets the new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Uri of the last stream whose metadata failed. It is volatile so a write from a fetch
    // callback is seen by isNewHtml wherever it runs.
    volatile String lastBadHtml;

    private String getSoundTypeLabel(int type) {
        int resId;
        // Only the three RingtoneManager types have labels; any other type throws
        // IllegalArgumentException.
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    private void applyToolbarColor(int textColor) {
        int attrToolbarTheme = R.attr.toolbar_theme;
        // -1 takes the icon colour of the toolbar theme; when that theme cannot be resolved,
        // highlightColor keeps its previous value. Any other value is used as given.
        if (textColor == -1) {
            int resId = ThemeAttrs.resolveThemeRes(this, attrToolbarTheme);
            if (resId != 0) {
                textColor = ThemeAttrs.iconColor(ThemeAttrs.themeOf(this, resId));
                highlightColor = textColor;
            }
        } else {
            highlightColor = textColor;
        }
        // dimColor starts as the highlight colour and becomes the theme's inactive shade when the
        // theme resolves.
        dimColor = highlightColor;
        int resId = ThemeAttrs.resolveThemeRes(this, attrToolbarTheme);
        if (resId != 0) {
            dimColor = ThemeAttrs.inactiveColor(ThemeAttrs.themeOf(this, resId), highlightColor);
        }
        // Buttons and time texts take the highlight colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(highlightColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(highlightColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators start dim; updateModeIcons later tints them by the stored modes.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(highlightColor);
        }
    }
}
