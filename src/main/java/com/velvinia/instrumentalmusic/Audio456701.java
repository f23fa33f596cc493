/*
 * Runs a playlist screen for tracks listed in resource arrays and drives a separate player service
 * from it by start intents. onCreate either builds the playlist from the arrays or asks a
 * playlist-manager service to load or expand it. onStart binds to the player and registers local
 * receivers, and onStop undoes both. Broadcasts from the player and the manager come back through
 * inner receivers, which update the seek bar, time labels, title text, mode icons and list. A
 * per-track context menu sets ringtone, notification or alarm sounds after settings and storage
 * permission checks, shares text, shows metadata in legacy dialogs and manages cached downloads.
 */
package com.velvinia.instrumentalmusic;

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
 * The activity is its own click listener for the transport buttons and its adapter's row-click and
 * context-menu listener. Button taps, row taps and row menus all land in onClick, onItemClick and
 * onItemContextMenu. Those share the playlist, audioService and pending-request fields with the
 * lifecycle callbacks below.
 */
public class Audio456701 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Holds the last text passed to setTrackTitleText, even when no view was found. Code compares
     * it with the no_track string to tell a real title from the placeholder, and
     * onSaveInstanceState keeps it across rotation.
     */
    private String statusText;
    /**
     * Player service taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so each use checks it first or sits behind
     * isPlayingPlaylist, which checks it too.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Last toolbar swatch color other than -1, used as the background of the music controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Shared by every instance of the screen, because the field is static. isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True when the track arrays call for expansion by the playlist manager. In that case the
     * playlist arrives by broadcast instead of being built in onCreate, onStop saves it, and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none. It is
     * played once a playlist and the service are both present, and then reset to -1 so the request
     * runs only once.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the inflated options menu. It is null until onCreateOptionsMenu runs, or
     * when the menu drops the item because the playlist is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the menu existed.
     * onCreateOptionsMenu replays it, and the value is saved across rotation.
     */
    private boolean showRefreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to start once the playlist and service are both ready. onServiceConnected
     * and refreshPlaylistView clear it after acting on it.
     */
    private boolean playFirstOnConnect;
    /**
     * Set to true while the activity hands back a non-configuration instance, and reset to false
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * Playlist shown in the list. It may be the very object the service plays (see the
     * isSameInstance checks) or a separate copy that only sameAs calls equal to it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheApi cacheServiceState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, or -1 when
     * none. It lasts through the system permission prompt or the settings screen, and each outcome
     * path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode. It is -1 whenever no request is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Resource id of the app name, used in share text as a fallback. -1 means it has not been
     * looked up yet, and onCreate looks it up only in that case.
     */
    int appNameRes = -1;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting color for active controls. applyThemeColors replaces it with a theme or toolbar
     * color in onCreate and again when the swatch is ready.
     */
    private int activeIconColor = -536870913;
    /**
     * Starting color for inactive shuffle and repeat icons. applyThemeColors replaces it as well.
     */
    private int inactiveIconColor = -536870913;
    /**
     * True while the track info dialog (id 2) should be visible. The dialog's OK and cancel
     * listeners clear it, and onCreate restores it so the dialog comes back after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, created in onCreateDialog and filled in
     * onPrepareDialog. onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is saved on rotation and applied by a
     * posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Set true only when the player connection arrives, and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set true as soon as bindService is called, so onStart does not bind twice while the
     * connection is still on its way.
     */
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Item whose metadata the progress dialog (id 3) is fetching. It is null when no fetch is
     * running, and the value is saved so onCreate can spot a fetch that rotation interrupted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Metadata task that is running. The progress dialog's cancel listener and onDestroy use it to
     * stop the task, and each finish path clears it.
     */
    MetadataTask trackInfoTask;
    /**
     * The track info dialog takes its text from these fields. They are filled before
     * showDialog(2), read in onPrepareDialog, and saved and restored across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata download reported an error. While it matches,
     * onPrepareDialog skips a new download for that uri and shows empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * Cache service reference, set only in cacheConnection. When it is null, download and delete
     * actions fall back to start intents for AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation pass, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility that the next blink tick applies to the current-time label. It flips on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from metadata callbacks
     * run on that thread and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int rotationValue = -1;
    /**
     * Connection to the player service. When it connects, it reconciles the shown playlist with
     * the one the service holds and runs any pending auto-play. When it disconnects, it only
     * clears the bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder's service field is read with get(). A null result leaves audioService
            // null, and the null checks below then skip their work.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            // The controls are redrawn as soon as the service can be asked for state, before any
            // playlist reconciliation.
            refreshPlaybackUi();
            // A paused track of this playlist starts the time label blinking here, as the Paused
            // state broadcast does, so the label blinks right after binding too.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists. An empty service is given this list without starting
            // playback. An equal list (sameAs) is adopted from the service, so both sides share
            // the object the service plays. A different playlist in the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 with auto start off hands the list over without starting a
                    // track. Playback only begins on a later play intent.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.sameAs(serviceList))
                {
                    // Adopting the service's object keeps the current index and playback state
                    // here in step with what the service reports, and the adapter is pointed at
                    // the same object.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A track from the launch intent takes priority over playFirstOnConnect. Both
                // requests are cleared here so neither runs again on a later connection.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
            // The icons show the saved preference modes. Those win over the playlist's own fields
            // in getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it points the service at the shared cache file
     * and merges this screen's own cache file into it. Disconnecting clears the flag and the
     * cached state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio456701_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheServiceState = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while paused. stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for its position while a track plays. It posts itself again one second
     * later only when isPlaying is true, so polling ends by itself on pause or stop.
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                String timeText;
                // getPosition returns -1 when there is no position. The bar is then handed -1,
                // which ProgressBar clamps to its minimum of 0, and the label shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying())
                {
                    // The poll is posted on the seek bar, so it runs on the UI thread with the
                    // bar's own message queue.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. With a title, any of album, artist and year go in brackets: "Rain"
     * with album "Live" and artist "Band" gives "Rain (Live, Band)", and artist alone gives "Rain
     * (Band)". Streamable items get a space and their path added. Without a title the path is
     * used, and without either an empty string. Every other branch goes through the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title;
        String string = "";
        AudioItem audioItem = item;
        if (audioItem != null)
        {
            title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                StringBuilder builder;
                if (hasAlbum || hasArtist || hasYear)
                {
                    builder = new StringBuilder();
                    // opening is the title followed by " (", and the fields are appended after it
                    // separated by ", ". Title "Rain" with album "Live", artist "Band" and year
                    // "1999" becomes "Rain (Live, Band, 1999)" once the closing bracket is added.
                    String opening = builder.append(title).append(" (").toString();
                    if (hasAlbum)
                    {
                        builder = new StringBuilder();
                        title = builder.append(opening).append(album).toString();
                        if (hasArtist)
                        {
                            builder = new StringBuilder();
                            title = builder.append(title).append(", ").toString();
                            builder = new StringBuilder();
                            title = builder.append(title).append(artist).toString();
                        }
                        if (hasYear)
                        {
                            builder = new StringBuilder();
                            title = builder.append(title).append(", ").toString();
                            builder = new StringBuilder();
                            title = builder.append(title).append(year).toString();
                        }
                    }
                    else if (hasArtist)
                    {
                        builder = new StringBuilder();
                        title = builder.append(opening).append(artist).toString();
                        if (hasYear)
                        {
                            builder = new StringBuilder();
                            title = builder.append(title).append(", ").toString();
                            builder = new StringBuilder();
                            title = builder.append(title).append(year).toString();
                        }
                    }
                    else if (hasYear)
                    {
                        builder = new StringBuilder();
                        title = builder.append(opening).append(year).toString();
                    }
                    else
                    {
                        title = opening;
                    }
                    builder = new StringBuilder();
                    title = builder.append(title).append(")").toString();
                }
                // Adding the uri happens after the bracket is closed, and the space goes in only
                // when text already exists. "Rain (Band)" plus the item's uri becomes "Rain (Band)
                // " followed by the uri.
                if (audioItem.hasUrl())
                {
                    if (title.length() > 0)
                    {
                        builder = new StringBuilder();
                        title = builder.append(title).append(" ").toString();
                    }
                    builder = new StringBuilder();
                    title = builder.append(title).append(audioItem.uri).toString();
                }
                return getString(R.string.listening_to, title);
            }
            // With no usable title, the uri alone is wrapped in listening_to. A null or empty uri
            // gives "", and callers replace that with the app name.
            title = audioItem.uri;
            if (title != null && title.length() > 0)
            {
                title = audioItem.uri;
                return getString(R.string.listening_to, title);
            }
            title = string;
            return title;
        }
        title = string;
        return title;
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) sound once
     * WRITE_EXTERNAL_STORAGE is granted. Without that permission, the request is stored and either
     * a rationale dialog or the system prompt follows. onRequestPermissionsResult then finishes
     * the job, because soundType doubles as the permission request code.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        // The request is stored before any prompt, so the dialog buttons,
        // onRequestPermissionsResult and onActivityResult can all pick it up.
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The system reports that a rationale should be shown after an earlier denial. An
            // explanation dialog then goes first, and only OK leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            // Cancel, any other button and a dismissed dialog all drop the stored
                            // request, so a later permission result does not act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio456701.this.pendingRequestCode = -1;
                                Audio456701.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so the result comes back to
                                // onRequestPermissionsResult under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio456701.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio456701.this.pendingRequestCode);
                                break;
                            default:
                                Audio456701.this.pendingRequestCode = -1;
                                Audio456701.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        Audio456701.this.pendingRequestCode = -1;
                        Audio456701.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No rationale is needed, so the system prompt opens at once with soundType as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
            // Nothing has been set yet. The work continues in onRequestPermissionsResult once the
            // user answers.
            return;
        }
        // Maps the menu's codes 1-3 to RingtoneManager types. Any other code does nothing, and the
        // pending request is still cleared below.
        switch (soundType)
        {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts the playlist manager's LOAD action for the saved Audio456701_playlist.json and passes
     * maxAge in milliseconds as the allowed age. The answer comes back to PlaylistManagerReceiver
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * from the arrays.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.action.LOAD", null, this, Audio456701_PlaylistManager.class);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio456701_playlist.json");
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info fields from a live stream's metadata and swaps the progress dialog (3) for
     * the info dialog (2). The live-stream listener calls it, and so does onPrepareDialog with
     * empty info. The dialog work is posted to handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The task and pending item are cleared at once. A cancel of the progress dialog after
        // this point then has no task to cancel, and onSaveInstanceState does not save a fetch
        // that has finished.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String delimiter;
                    StringBuilder infoBuilder;
                    Audio456701.this.removeDialog(3);
                    String shoutcastInfo;
                    // Null info or the empty marker shows only the item's title. The shoutcast
                    // section gets "", so onPrepareDialog hides it.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        Audio456701.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    else
                    {
                        delimiter = System.getProperty("line.separator");
                        // A station name goes under the track title after a blank line. Title
                        // "Song" with name "Radio" gives "Song", a blank line, then "Radio".
                        if (info.getName().length() > 0)
                        {
                            StringBuilder builder = new StringBuilder();
                            Audio456701.this.trackInfoTitle = builder.append(item.title).append(delimiter).append(delimiter).append(info.getName()).toString();
                        }
                        else
                        {
                            Audio456701.this.trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate. Every line after the status starts
                        // with the line separator, so no separator trails the text.
                        infoBuilder = new StringBuilder();
                        StringBuilder stringBuilder = infoBuilder.append(Audio456701.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        StringBuilder builder = new StringBuilder();
                        infoBuilder = stringBuilder.append(builder.append(delimiter).append(Audio456701.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).toString());
                        builder = new StringBuilder();
                        infoBuilder = infoBuilder.append(builder.append(delimiter).append(Audio456701.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).toString());
                        builder = new StringBuilder();
                        infoBuilder = infoBuilder.append(builder.append(delimiter).append(Audio456701.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).toString());
                        builder = new StringBuilder();
                        shoutcastInfo = infoBuilder.append(builder.append(delimiter).append(Audio456701.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString()).toString();
                    }
                    Audio456701.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so values left over from an earlier
                    // non-live lookup do not show in this dialog.
                    Audio456701.this.trackInfoArtist = "";
                    Audio456701.this.trackInfoAlbum = "";
                    Audio456701.this.trackInfoYear = "";
                    Audio456701.this.trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top. Only a restored dialog uses a saved
                    // offset.
                    Audio456701.this.trackInfoScrollY = 0;
                    Audio456701.this.showingTrackInfo = true;
                    Audio456701.this.showDialog(2);
                    Audio456701.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button by mode. SHUFFLE only switches to the active tint and keeps the
     * drawable the button has. SEQUENTIAL and any other mode reset the drawable and use the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, saves it under
     * PLAYLIST_MODE, and shows the toast when one is given. Turning shuffle on reshuffles each
     * list, but when both are one object it is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist playlistInService = null;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Shuffle is only re-run when turning it on. Going back to SEQUENTIAL only changes the
            // mode field, and any change to the order is left to Playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            playlistInService = audioService.getPlaylist();
        }
        if (playlistInService != null)
        {
            playlistInService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled on its own only when it is a different object, or
                // when no local playlist exists. A second shuffle of the shared object would
                // replace the order just made.
                if (playlist == null || !playlistInService.isSameInstance(playlist))
                {
                    playlistInService.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Saved preferences take priority in getShuffleMode, so this write decides what the icons,
        // menu checks and later playlist loads use.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        // The menu passes null here and shows no toast. The shuffle button passes the on or off
        // message.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the drawable and tint for the repeat indicator. ONE_TRACK uses the repeat-one
     * drawable, and both ONE_TRACK and ALL_TRACKS get the active tint. OFF and any other mode use
     * the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Handles repeat the same way setShuffleMode handles shuffle. The service is told through
     * setRepeatMode, the shown playlist's field is set, the mode is saved under REPEAT_MODE, and
     * an optional toast follows.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to the same click listener, which tells them
     * apart by BUTTON_POSITIVE and BUTTON_NEGATIVE. Back or a touch outside goes to the cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        confirmDialog.show();
    }

    /**
     * Shows pause only while the service plays this screen's playlist, and play otherwise. A
     * service busy with another playlist therefore still shows play here. Each button is looked up
     * only while its field is still null.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that is not the last live stream whose metadata fetch failed.
     * onPrepareDialog uses this to skip a fresh download for that stream.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ignores null or empty text. Otherwise the single toast gets the new text and is shown again,
     * so quick messages replace each other rather than stacking.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Used when Settings.System.canWrite says no. It stores the sound request and offers to open
     * the app's write-settings page. The request continues in onActivityResult under code 50 if
     * the permission was granted there.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio456701.this.pendingRequestCode = -1;
                        Audio456701.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request code 50 is the only code onActivityResult handles. Changing it
                        // here means changing it there too.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the write-settings page for this app in
                        // particular, not the general list.
                        intent = intent.setData(Uri.parse("package:com.velvinia.instrumentalmusic"));
                        int requestCode = 50;
                        Audio456701.this.startActivityForResult(intent, requestCode);
                        break;
                    default:
                        Audio456701.this.pendingRequestCode = -1;
                        Audio456701.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                Audio456701.this.pendingRequestCode = -1;
                Audio456701.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up only while the field is null, so calls made before the layout exists
     * do nothing.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * -1 means no color was given, and the active color then comes from the toolbar theme. The
     * inactive color is the toolbar theme's secondary text color, or the active one when the theme
     * has none or cannot be resolved.
     */
    private void applyThemeColors(int textColor)
    {
        int attribute;
        int attribute2;
        if (textColor == -1)
        {
            attribute = R.attr.toolbar_theme;
            attribute2 = ThemeAttrs.resolveThemeRes(this, attribute);
            if (attribute2 != 0)
            {
                activeIconColor = ThemeAttrs.iconColor(ThemeAttrs.themeOf(this, attribute2));
            }
        }
        else
        {
            activeIconColor = textColor;
        }
        // The inactive color starts as the active one and is only replaced when the toolbar theme
        // resolves.
        inactiveIconColor = activeIconColor;
        attribute = R.attr.toolbar_theme;
        attribute2 = ThemeAttrs.resolveThemeRes(this, attribute);
        if (attribute2 != 0)
        {
            inactiveIconColor = ThemeAttrs.inactiveColor(ThemeAttrs.themeOf(this, attribute2), activeIconColor);
        }
        // The active color goes to play, pause, previous, next, the title and both time labels.
        // Shuffle and repeat start in the inactive color, and the icon update methods tint them by
        // mode later.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, a non-null
     * item, not a live stream, and telephony when a ringtone is wanted. Each failed check shows a
     * long toast and stops. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone radio only the ringtone is refused. Notification and alarm
                    // sounds still go through.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up only while the field is null. The blink timer and stopBlinking use the
     * same field.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Selects a track and asks the service to play it through a start intent carrying TRACK_INDEX.
     * The item comes from the adapter, so nothing is sent when the adapter is missing, it returns
     * no item, or audioService is null. The playlist's current index is still moved in those
     * cases.
     */
    private void playTrackAt(int trackIndex)
    {
        AudioItem item;
        if (playlist != null)
        {
            // The current index is set first, so the list can mark the row even when nothing ends
            // up playing.
            playlist.setCurrentIndex(trackIndex);
        }
        item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                // The service receives this playlist before the play intent, so TRACK_INDEX is
                // resolved against this list and not one the service held before.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvinia.instrumentalmusic.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // With trackTitleView null, refreshPlaybackUi treats the title as the placeholder
                // and puts in the service's title for the new track.
                trackTitleView = null;
                // When no connection is up yet, binding with the same intent makes
                // onServiceConnected refresh the screen later. When one is up, the refresh happens
                // now.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Gives the lower-case event name "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state still match what was asked for.
     */
    private void setTrackTitleText(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM, as setAsSound does.
     */
    private String getSoundTypeName(int soundType)
    {
        int stringIndex = 0;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringIndex = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringIndex = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringIndex = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringIndex);
    }

    /**
     * Builds a playlist holding only the storage key, saved modes and id, and places it in the
     * manager's static slot. It then starts EXPAND with the four track resource arrays and asks
     * the manager to save afterwards. The refresh indicator stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456701_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storageKey = "Audio456701/playlist_0";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the class name, the same one onCreate gives the playlist it builds directly.
        expander.playlistId = getClass().getName();
        Playlist toExpand = expander.build();
        Audio456701_PlaylistManager.setCurrentPlaylist(toExpand);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456701_track_files);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456701_track_titles);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456701_track_descriptions);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456701_track_types);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio456701_playlist.json");
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later only hands it the new playlist, then
     * restores the saved scroll position. When both playlist and service exist, it also runs a
     * pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter.ItemClickListener clickListener = this;
            PlaylistAdapter.ItemContextMenuListener menuListener = this;
            PlaylistAdapter adapter = new PlaylistAdapter(this, clickListener, menuListener, playlist, R.layout.audio_list_row_audio456701);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without both a playlist and the service, the auto-play request stays set, and
        // onServiceConnected picks it up.
        if ((playlist == null) || (audioService == null))
        {
            return;
        }
        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
            // Plays when the service is active, or when it is paused on a different playlist. A
            // paused track of this same playlist is left paused, so reopening the screen does not
            // restart it.
            boolean shouldPlay = audioService.isActive() || (audioService.isPaused() && !samePlaylist);
            if (shouldPlay)
            {
                playTrackAt(autoPlayTrack);
            }
            // Cleared even when nothing played, so a later refresh cannot start the launch track
            // unexpectedly.
            autoPlayTrack = -1;
        }
        else
        {
            if (!playFirstOnConnect)
            {
                return;
            }
            boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
            boolean shouldPlay = audioService.isActive() || (audioService.isPaused() && !samePlaylist);
            if (shouldPlay)
            {
                playTrackAt(0);
            }
        }
        playFirstOnConnect = false;
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. The name is fixed and not tied to
     * this screen, so any code opening the same name reads and writes the same modes.
     */
    private SharedPreferences getAppPrefs()
    {
        String prefsName = "com.velvinia.instrumentalmusic.AudioActivity";
        int openMode = Context.MODE_PRIVATE;
        SharedPreferences prefs = getSharedPreferences(prefsName, openMode);
        return prefs;
    }

    /**
     * Prefers the saved mode. getSavedRepeatMode falls back to OFF when no key exists and returns
     * null only when prefs are null, so only that case reaches the playlist, then service, then
     * OFF chain.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        Playlist.RepeatMode toReturn;
        if (savedRepeatMode == null)
        {
            if (playlist != null)
            {
                toReturn = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                toReturn = audioService.getRepeatMode();
            }
            else
            {
                toReturn = Playlist.RepeatMode.OFF;
            }
        }
        else
        {
            toReturn = savedRepeatMode;
        }
        return toReturn;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the shown playlist, then the service,
     * then SEQUENTIAL. The later steps are used only when prefs are null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        Playlist.ShuffleMode toReturn;
        if (savedShuffleMode == null)
        {
            if (playlist != null)
            {
                toReturn = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                toReturn = audioService.getShuffleMode();
            }
            else
            {
                toReturn = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        else
        {
            toReturn = savedShuffleMode;
        }
        return toReturn;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
     * setRepeatMode stores only name() values, so the key must not be written any other way.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }
        return mode;
    }

    /**
     * valueOf throws on any stored text that is not a ShuffleMode name. setShuffleMode writes only
     * name() values under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }
        return mode;
    }

    /**
     * getPreferences(0) opens the activity's own private prefs, because 0 is MODE_PRIVATE. The
     * list scrolls to the row saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition()
    {
        int index = 0;
        SharedPreferences prefs = getPreferences(index);
        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playback state and current track of the shown
     * playlist, into the activity's private prefs. restoreListPosition later reads only the row.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list. It is stored as 0 so
            // restoring scrolls to the top.
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    String indexKey = "listIndex";
                    editor.putInt(indexKey, index);
                    if (playlist != null)
                    {
                        AudioService.PlaybackState state = playlist.playbackState;
                        String stateName = "playerState";
                        String stateValue = state.name();
                        editor.putString(stateName, stateValue);
                        String trackKey = "currentTrack";
                        int track = playlist.getCurrentIndex();
                        editor.putInt(trackKey, track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist equal by sameAs to this one. The controls and
     * AudioServiceReceiver ignore the service's state otherwise.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE makes the
     * ringtone option disappear.
     */
    private boolean hasTelephony()
    {
        String telephonyService = "phone";
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(telephonyService);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the reported state with MEDIA_MOUNTED, so read-only or removed storage counts as
     * not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show work in progress. When the menu is not built
     * yet, it only records the request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshing = false;
        }
        else
        {
            showRefreshing = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears the request so a later menu
     * build does not show it again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshing = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause from the service. When the service is
     * missing or plays another playlist, everything goes back to 0:00, no_track and play.
     * Otherwise the bar range is the track duration, the position is read, and polling starts if
     * playing.
     */
    private void refreshPlaybackUi()
    {
        String string;
        // Looked up on each call, because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                string = "0:00";
                setCurrentTimeText(string);
                string = "0:00";
                setTotalTimeText(string);
                string = getString(R.string.no_track);
                setTrackTitleText(string);
                // Any blinking from a paused state stops, and the label is left visible with 0:00.
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                // With no track loaded the bar stays enabled but shows 0, and no times or title
                // are read.
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title is used only while the label shows the placeholder or
                    // has not been found. Text put there by a now-playing or error broadcast is
                    // therefore kept.
                    boolean isTitleDefault = (trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track));
                    if (isTitleDefault)
                    {
                        string = audioService.getTitle();
                        setTrackTitleText(string);
                    }
                    int pos = audioService.getPosition();
                    String timeText;
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // -1 from getDuration means the length is not known, as with some streams. The
                    // total then shows 0:00, although the bar's max was already set from the first
                    // getDuration call.
                    int duration2 = audioService.getDuration();
                    boolean hasDuration = duration2 != -1;
                    if (hasDuration)
                    {
                        timeText = TimeFormat.format(duration2);
                    }
                    else
                    {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        // Starts the once-a-second position poll. The poll keeps itself going only
                        // while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek the service, and only while this playlist
                        // plays. The label follows the bar either way, while changes made by code
                        // are skipped.
                        if (fromUser && audioService != null)
                        {
                            boolean playingPlaylist = isPlayingPlaylist();
                            if (playingPlaylist)
                            {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormat.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };
                seekBar.setOnSeekBarChangeListener(changeListener);
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Puts the shown playlist in the manager's static slot and starts SAVE for
     * Audio456701_playlist.json. The manager replies with PLAYLIST_SAVED, which the receiver
     * accepts without further work.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.action.SAVE", null, this, Audio456701_PlaylistManager.class);
        intent.putExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.FILENAME", "Audio456701_playlist.json");
        Audio456701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the player service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.reset();
                // When the service plays a different object that sameAs calls equal, the service's
                // position is carried into the loaded list. An unequal list makes the method
                // return without handing loaded to the service at all.
                if (!serviceList.isSameInstance(playlist))
                {
                    if (!serviceList.sameAs(loaded))
                    {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only when the item at it matches the
                    // service's current item. Otherwise the item is looked up in loaded by
                    // identity, then by uri. A miss, or no current item, leaves loaded's own index
                    // in place.
                    boolean useServiceItem = (currentIndex == -1) || (!AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem()));
                    if (useServiceItem)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex))
                    {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the loaded list, so the list can
                // show playing or paused right after the swap.
                loaded.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, which just installs loaded with start
            // index 0.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stops the timer and forces the label visible, so it is not left hidden in the middle of a
     * blink. It does nothing while the label has not been found.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // RecyclerView reports NO_POSITION as -1 for a row that is no longer bound. Negative
        // positions are ignored so playTrackAt never receives one.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        String eventName = getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position)
    {
        // The group id carries the action and the item id carries the track position, and
        // onContextItemSelected decodes both. Group 6, track info, is added only for an existing
        // item, and group 1, ringtone, also needs telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled)
            {
                if (hasTelephony())
                {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio456701_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the screens that count as this screen's parents, read from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker with the key "material" whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles only request code 50, which comes back from the write-settings screen. If writing is
     * now allowed and a request is pending, it continues to the storage permission step. Otherwise
     * the request is dropped. Every result still goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int newRequestCode = 50;
        if (requestCode == newRequestCode)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes taps on the transport and mode buttons by view id. A null view does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play sends this playlist again with its current index, so the selected row starts.
            // PLAYER_TYPE 0 is fixed, and with no playlist the index sent is 0.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.velvinia.instrumentalmusic.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        {
            // Pause and stop send the matching action to the service without checking which
            // playlist it plays.
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            {
                if (id == R.id.stop)
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else
                {
                    if (id == R.id.prev)
                    {
                        // When the service plays this playlist, previous goes to the service.
                        // Otherwise only the local selection moves and the list redraws, and
                        // nothing is played.
                        if (isPlayingPlaylist())
                        {
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        else if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (id == R.id.next)
                    {
                        // Same split as previous. A local step uses the MANUAL advance type, so
                        // the playlist can tell it apart from the automatic advance at the end of
                        // a track.
                        if (isPlayingPlaylist())
                        {
                            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        else if (playlist != null)
                        {
                            Playlist.AdvanceType manualAdvance = Playlist.AdvanceType.MANUAL;
                            playlist.advance(manualAdvance);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        if (id == R.id.indicator_shuffle)
                        {
                            Playlist.ShuffleMode sequentialShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                            // Toggles between SEQUENTIAL and SHUFFLE using the effective mode from
                            // getShuffleMode, with an on or off toast.
                            if (currentShuffleMode == sequentialShuffle)
                            {
                                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                String message = getString(R.string.audio_shuffle_is_on);
                                setShuffleMode(newShuffleMode, message);
                            }
                            else
                            {
                                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                String message = getString(R.string.audio_shuffle_is_off);
                                setShuffleMode(newShuffleMode, message);
                            }
                        }
                        else
                        {
                            if (id == R.id.indicator_repeat)
                            {
                                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                                // toast at each step. Any other value changes nothing.
                                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                                switch (currentRepeatMode)
                                {
                                    case OFF:
                                        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                                        String message = getString(R.string.repeating_current_song);
                                        setRepeatMode(newRepeatMode, message);
                                        break;
                                    case ONE_TRACK:
                                        Playlist.RepeatMode newRepeatModeAll = Playlist.RepeatMode.ALL_TRACKS;
                                        String messageAll = getString(R.string.repeating_all_songs);
                                        setRepeatMode(newRepeatModeAll, messageAll);
                                        break;
                                    case ALL_TRACKS:
                                        Playlist.RepeatMode newRepeatModeOff = Playlist.RepeatMode.OFF;
                                        String messageOff = getString(R.string.repeat_is_off);
                                        setRepeatMode(newRepeatModeOff, messageOff);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action (see onItemContextMenu). An
     * index of -1 and unknown groups go to super. Groups 1-3 check write-settings access first,
     * then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // The enabled flag is checked again here, so an item from a stale menu does
                    // nothing once its feature is off.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Downloads the track, then plays it. A PLAY intent for AudioService naming the
                // track, playlist id and manager prefix is wrapped in a PendingIntent for the
                // cache service to fire when done, together with a PendingIntent that reloads the
                // playlist JSON. Live and non-downloadable items are skipped.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive())
                        {
                            // Each PendingIntent gets a fresh request code. With flags 0,
                            // getService would otherwise return an earlier matching PendingIntent
                            // and keep its old extras, such as a different TRACK_INDEX.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.velvinia.instrumentalmusic.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.velvinia.instrumentalmusic.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYLIST_MANAGER_PREFIX", Audio456701_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.velvinia.instrumentalmusic.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio456701_PlaylistManager.createLoadIntent(this, "Audio456701_playlist.json");
                            playIntent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with the same uri, autoplay flag and intent starts the
                                // service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadItem(downloadItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.velvinia.instrumentalmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                String eventName = getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without autoplay, either directly or through a DOWNLOAD intent
                // with AUTOPLAY false. The same downloadable, non-live check applies.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive())
                        {
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.velvinia.instrumentalmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.velvinia.instrumentalmusic.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCacheService.queueDownload(downloadItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancel needs the bound cache service. There is no intent fallback, so without
                // the binding nothing happens.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem cancelItem = playlist.getItem(trackIndex);
                        if (cancelItem != null)
                        {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the chosen track through playTrackAt.
                case 14:
                case 15:
                {
                    playTrackAt(trackIndex);
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // Pause only acts when the chosen row is the current track of the playlist the
                    // service is playing. On any other row it does nothing.
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Rewinds. For the current playing track it seeks to 0 and clears its saved cache
                // progress. For any other track it only clears the saved progress, which needs the
                // cache service. The list redraws only when something changed.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null)
                        {
                            // Deletes the cached copy, directly on a bound service or through a
                            // DELETE intent otherwise.
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.velvinia.instrumentalmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.velvinia.instrumentalmusic.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(deleteItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 4:
                    // Share text comes from buildNowPlayingText. When that is empty, the app name
                    // goes through listening_to, so the share sheet never gets empty text.
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null)
                            {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                intent = shareIntent;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Stores the item and opens the progress dialog (3). onPrepareDialog then
                    // starts the metadata fetch for it.
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null)
                        {
                            pendingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs the controls, list and dialog-state setup, then gets the playlist by one of three
        // routes. An expandable playlist is loaded or expanded by the manager. Otherwise it is
        // built from the resource arrays here. When the manager is already busy, the screen waits
        // for its broadcast.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio456701_activity_title);
        // The music controls live in a stub that is inflated with the music_controls layout. If
        // inflation yields no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view's own id instead of giving it a new one.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change, as long as the
        // list's own size does not depend on its content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1)
        {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        boolean gettingTrackInfo = false;
        // The track-info fields are restored so a rotation reopens the dialog with the same text
        // and scroll. A saved pending item means a fetch was under way, which also forces the
        // reload below to use a limit of 0.
        if (savedInstanceState != null)
        {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            this.showingTrackInfo = showingTrackInfo;
            String lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.lastBadHtml = lastBadHtml;
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            String title = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = title;
            String album = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = album;
            String artist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = artist;
            String year = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = year;
            String shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = shoutcast;
            String description = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = description;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            // The refresh indicator request and menu flags come back, so onCreateOptionsMenu
            // rebuilds the same menu before any broadcast arrives.
            showRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        // The launch intent's auto-play track is read only on a fresh start. After rotation the
        // request is not repeated.
        if ((launchIntent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // When the manager is already loading or expanding, no new job starts, and the playlist
        // arrives through PlaylistManagerReceiver.
        boolean expandingOrLoading = Audio456701_PlaylistManager.isLoadingOrExpanding(this);
        if (!expandingOrLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456701_track_types, R.array.Audio456701_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The allowed age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It drops to 0
                // when rotation brought back the info dialog or an interrupted fetch.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built here from the four resource arrays with the
                // saved modes, and the list is shown at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.storageKey = "Audio456701/playlist_0";
                Playlist.Builder storeKeyExpander = expander.withResources(this, R.array.Audio456701_track_files, R.array.Audio456701_track_titles, R.array.Audio456701_track_descriptions, R.array.Audio456701_track_types);
                storeKeyExpander.source = Playlist.Source.AUTOMATIC;
                storeKeyExpander.shuffleMode = getShuffleMode();
                storeKeyExpander.repeatMode = getRepeatMode();
                storeKeyExpander.playlistId = getClass().getName();
                playlist = storeKeyExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            boolean shouldCheckExpandable = savedInstanceState == null;
            if (shouldCheckExpandable)
            {
                // On a fresh start the expandable flag is worked out again. After rotation the
                // saved value is kept. Only an expansion that is running brings the refresh
                // indicator up.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio456701_track_types, R.array.Audio456701_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio456701_PlaylistManager.isExpanding(this);
            if (isExpanding)
            {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.show(this, contentBanner);
        WindowManager wmgr = (WindowManager) getSystemService("window");
        Display disp = wmgr.getDefaultDisplay();
        if (disp != null)
        {
            rotationValue = disp.getRotation();
        }
        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Creates dialogs for the legacy showDialog API. Dialog 2 wraps the inflated info view, and
     * onPrepareDialog fills it before each showing. Dialog 3 is an indeterminate spinner whose
     * cancel stops the fetch. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // Inflated with no parent because the dialog supplies the container. The view is
                // kept so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener OKListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        Audio456701.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener infoCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio456701.this.showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, OKListener)
                        .setOnCancelListener(infoCancelListener)
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Only acts while a task is running. removeDialog throws the dialog away,
                        // so the next showDialog(3) builds a fresh one and prepares it again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, then trims it. Share stays in the toolbar or is removed, and
        // refresh is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        int toolbarMenu = R.menu.audio_list_options_menu;
        inflater.inflate(toolbarMenu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the overflow menu.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // A refresh indicator that was requested before the menu existed starts now that the item
        // can be found.
        if (needRefreshAction)
        {
            int refreshMenuId = R.id.refresh;
            refreshMenuItem = menu.findItem(refreshMenuId);
            if (showRefreshing)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            int refreshMenuId = R.id.refresh;
            menu.removeItem(refreshMenuId);
        }
        // Hands the menu to the base class's three-argument form, which does the remaining menu
        // setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class runs its delayed ad load, the content banner is shown again in its
        // layout.
        super.onDelayedAdLoad();
        LinearLayout contentBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.show(this, contentBanner);
    }

    @Override
    public void onDestroy()
    {
        // The metadata fetch is cancelled, so its callbacks do not post dialogs into a destroyed
        // activity. Only the reference to the service is dropped here, and unbinding happens in
        // onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled false also passes the item to super. The shuffle items do this even after
        // applying the mode.
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist. Without one they are passed to super and the
                // mode stays as it is.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode2, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can return to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Prefers the service's title and uri. Otherwise it uses the selected item of this
                // playlist, and then the app name. A service title "Rain" with a url item gives
                // listening_to("Rain"), a space, then the uri.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTitle();
                    // The service title is skipped when it equals the no_track placeholder, so
                    // that placeholder is never shared.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        boolean hasText = nowPlayingText.length() > 0;
                        if (hasText)
                        {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        AudioItem currentItem = playlist.currentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on each pause, so the row position survives leaving the screen as well as
        // rotation.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showDialog. For 2 it fills the info view: the title, or
        // track_has_no_title, then each optional section, whose heading, divider and text show
        // only when the string is non-empty. For 3 it starts the right metadata fetch for the
        // pending item.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                boolean showTrack = showingTrackInfo;
                if (showTrack)
                {
                    if (trackInfoView != null)
                    {
                        int titleId = R.id.title_text;

                        TextView titleView = (TextView) trackInfoView.findViewById(titleId);

                        if (titleView != null)
                        {
                            String trackInfoTitle = this.trackInfoTitle;
                            boolean titleSet = trackInfoTitle != null && trackInfoTitle.length() > 0;
                            if (!titleSet)
                            {
                                trackInfoTitle = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(trackInfoTitle);
                        }
                        int artistHeadingId = R.id.artist_heading;
                        int artistLineId = R.id.artist_line;
                        int artistTextId = R.id.artist_text;
                        View artistHeadingView = trackInfoView.findViewById(artistHeadingId);
                        View artistLineView = trackInfoView.findViewById(artistLineId);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(artistTextId);
                        String trackArtist = this.trackInfoArtist;
                        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                        if (hasArtist)
                        {
                            if (artistHeadingView != null)
                            {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setText(trackArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeadingView != null)
                            {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        int albumHeadingId = R.id.album_heading;
                        int albumLineId = R.id.album_line;
                        int albumTextId = R.id.album_text;
                        View albumHeadingView = trackInfoView.findViewById(albumHeadingId);
                        View albumLineView = trackInfoView.findViewById(albumLineId);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(albumTextId);
                        String trackAlbum = this.trackInfoAlbum;
                        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        if (hasAlbum)
                        {
                            if (albumHeadingView != null)
                            {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setText(trackAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeadingView != null)
                            {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        int yearHeadingId = R.id.year_heading;
                        int yearLineId = R.id.year_line;
                        int yearTextId = R.id.year_text;
                        View yearHeadingView = trackInfoView.findViewById(yearHeadingId);
                        View yearLineView = trackInfoView.findViewById(yearLineId);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(yearTextId);
                        String trackInfoYear = this.trackInfoYear;
                        boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                        if (hasYear)
                        {
                            if (yearHeadingView != null)
                            {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null)
                            {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeadingView != null)
                            {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null)
                            {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        int shoutcastHeadingId = R.id.shoutcast_heading;
                        int shoutcastLineId = R.id.shoutcast_line;
                        int shoutcastTextId = R.id.shoutcast_text;
                        View shoutcastHeadingView = trackInfoView.findViewById(shoutcastHeadingId);
                        View shoutcastLineView = trackInfoView.findViewById(shoutcastLineId);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(shoutcastTextId);
                        String trackInfoShoutcast = this.trackInfoShoutcast;
                        boolean isValidShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                        if (isValidShoutcast)
                        {
                            if (shoutcastHeadingView != null)
                            {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeadingView != null)
                            {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        int descriptionHeadingId = R.id.description_heading;
                        int descriptionLineId = R.id.description_line;
                        int descriptionTextId = R.id.description_text;
                        View descriptionHeadingView = trackInfoView.findViewById(descriptionHeadingId);
                        View descriptionLineView = trackInfoView.findViewById(descriptionLineId);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(descriptionTextId);
                        String trackInfoDescription = this.trackInfoDescription;
                        boolean isValidDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                        if (isValidDescription)
                        {
                            if (descriptionHeadingView != null)
                            {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                int scrollViewId = R.id.scrollview;
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(scrollViewId);
                                // The scroll is posted so it runs after layout has measured the
                                // description. A scrollTo made before that would be clamped to 0.
                                if (scrollView != null)
                                {
                                    Runnable scrollRunnable = new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    };
                                    scrollView.post(scrollRunnable);
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeadingView != null)
                            {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // A null pending item means there is nothing to fetch, for example when the fetch
                // already finished. The spinner is then closed by a posted removeDialog.
                final AudioItem currentInfoItem = pendingTrackInfoItem;
                if (currentInfoItem != null)
                {
                    // Live streams fetch ShoutcastInfo with Downloader. A uri that failed last
                    // time skips the download and shows empty info at once.
                    if (currentInfoItem.type.isLive())
                    {
                        String trackPath = currentInfoItem.uri;
                        boolean hasNewHtml = isNewBadHtml(trackPath);
                        if (hasNewHtml)
                        {
                            pendingTrackInfoItem = currentInfoItem;
                            Downloader.DownloadListener liveListener = new Downloader.DownloadListener()
                            {
                                @Override
                                public final void onError(String error, int code)
                                {
                                    // Only the failing uri is recorded. The next request for the
                                    // same stream then takes the empty-info path.
                                    Audio456701.this.lastBadHtml = currentInfoItem.uri;
                                }

                                @Override
                                public final void onMetadata(ShoutcastInfo info)
                                {
                                    showTrackInfo(currentInfoItem, info);
                                }
                            };
                            Downloader liveProvider = new Downloader(liveListener);
                            trackInfoTask = liveProvider;
                            liveProvider.execute(new String[]{trackPath});
                        }
                        else
                        {
                            ShoutcastInfo emptyShoutcast = ShoutcastInfo.empty();
                            showTrackInfo(currentInfoItem, emptyShoutcast);
                        }
                        break;
                    }
                    // Other items go through a TrackInfoListener. A local asset is read by file
                    // descriptor, and anything else is fetched by uri. Both paths end in dialog 2
                    // or in a toast.
                    pendingTrackInfoItem = currentInfoItem;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        public final void onError(String error)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                Runnable errorRunnable = new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_download_from_url, currentInfoItem.uri));
                                    }
                                };
                                handler.post(errorRunnable);
                            }
                        }

                        @Override
                        public final void onTrackInfo(final TrackInfo info)
                        {
                            // Null metadata is treated as a failure, so the spinner closes and the
                            // unable-to-download toast appears.
                            if (info == null)
                            {
                                onError(currentInfoItem.uri);
                                return;
                            }
                            // The task and item are cleared before the post, so a rotation in the
                            // meantime does not restart a fetch that has finished.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = currentInfoItem.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        // Non-live items have no station info, so the shoutcast
                                        // section is emptied and hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentInfoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (currentInfoItem.isAsset())
                    {
                        AssetMetadataTask assetProvider = new AssetMetadataTask(listener);
                        trackInfoTask = assetProvider;
                        try
                        {
                            String trackPath = currentInfoItem.uri;
                            String trackFolder = playlist.folder;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, else just the uri. Folder "music" with uri "a.mp3" opens
                            // "music/a.mp3".
                            String assetPath = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + trackPath : trackPath;
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package. The catch closes the spinner and
                            // shows a toast.
                            assetProvider.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                Runnable failedRunnable = new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_download_from_url, currentInfoItem.uri));
                                    }
                                };
                                handler.post(failedRunnable);
                            }
                        }
                        break;
                    }
                    // Remote items are fetched by uri on the task's background thread. The
                    // listener above posts the result back through handler.
                    UrlMetadataTask urlProvider = new UrlMetadataTask(listener);
                    trackInfoTask = urlProvider;
                    urlProvider.execute(new String[]{currentInfoItem.uri});
                }
                else
                {
                    Handler postHandler = handler;
                    if (postHandler != null)
                    {
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        };
                        postHandler.post(runnable);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu item that matches the effective modes. SEQUENTIAL maps to
     * shuffle_mode_off and any other shuffle mode to shuffle_mode_on. Repeat OFF or an unknown
     * value maps to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int shuffleModeId = R.id.shuffle_mode;
        MenuItem shuffleModeMenuItem = menu.findItem(shuffleModeId);
        if (shuffleModeMenuItem != null)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int modeId = -1;
                if (currentShuffleMode == shuffleMode)
                {
                    modeId = R.id.shuffle_mode_off;
                }
                else
                {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem modeMenuItem = subMenu.findItem(modeId);
                boolean isChecked = true;
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(isChecked);
                }
            }
        }
        int repeatModeId = R.id.repeat_mode;
        MenuItem repeatModeMenuItem = menu.findItem(repeatModeId);
        if (repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(repeatId);
                boolean isChecked = true;
                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(isChecked);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1-3 come from setSoundWithPermission. When granted, the stored track is set as that
     * sound type. A denial does nothing further. Every path, unknown codes included, clears the
     * pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int trackIndex;
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable screen refreshes it from the manager's status. EXPANDED expands
     * again from the arrays, and SAVED reloads the JSON with the one-day limit. Other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        boolean isExpandable = playlistExpandable;
        if (isExpandable)
        {
            AdBanner.refresh();
            PlaylistStatus status = Audio456701_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // One day in milliseconds, the same limit onCreate uses: 86,400,000.
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping an instance. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the dialog and menu state that onCreate reads back. The dialog's scroll offset is
        // saved only while the info dialog is showing, so otherwise onCreate's getInt falls back
        // to 0.
        super.onSaveInstanceState(outState);

        // A pending item means a fetch was cut off. onCreate uses it to force a reload with limit
        // 0 and to reopen the spinner flow.
        AudioItem currentInfoItem = pendingTrackInfoItem;
        if (currentInfoItem != null)
        {
            String infoKey = "GettingTrackInfo";
            outState.putParcelable(infoKey, currentInfoItem);
        }
        String trackInfoPathKey = "LastBad7Html";
        String trackInfoPath = lastBadHtml;
        outState.putString(trackInfoPathKey, trackInfoPath);
        String trackInfoKey = "ShowingTrackInfo";
        boolean shouldSaveShowing = showingTrackInfo;
        outState.putBoolean(trackInfoKey, shouldSaveShowing);
        shouldSaveShowing = showingTrackInfo;
        if (shouldSaveShowing)
        {
            View dialogView = trackInfoView;
            if (dialogView != null)
            {
                int scrollViewId = R.id.scrollview;
                View scrollView = dialogView.findViewById(scrollViewId);

                if (scrollView != null)
                {
                    int trackInfoScrollY = scrollView.getScrollY();
                    this.trackInfoScrollY = trackInfoScrollY;
                    String scrollKey = "TrackInfoScrollY";
                    int scrollPos = this.trackInfoScrollY;
                    outState.putInt(scrollKey, scrollPos);
                }
            }
        }
        String trackInfoTitleKey = "TrackInfoTitle";
        String trackInfoTitle = this.trackInfoTitle;
        outState.putString(trackInfoTitleKey, trackInfoTitle);
        String trackInfoAlbumKey = "TrackInfoAlbum";
        String trackInfoAlbum = this.trackInfoAlbum;
        outState.putString(trackInfoAlbumKey, trackInfoAlbum);
        String trackInfoArtistKey = "TrackInfoArtist";
        String trackInfoArtist = this.trackInfoArtist;
        outState.putString(trackInfoArtistKey, trackInfoArtist);
        String trackInfoYearKey = "TrackInfoYear";
        String trackInfoYear = this.trackInfoYear;
        outState.putString(trackInfoYearKey, trackInfoYear);
        String trackInfoShoutcastKey = "TrackInfoShoutcast";
        String trackInfoShoutcast = this.trackInfoShoutcast;
        outState.putString(trackInfoShoutcastKey, trackInfoShoutcast);
        String trackInfoDescriptionKey = "TrackInfoDescription";
        String trackInfoDescription = this.trackInfoDescription;
        outState.putString(trackInfoDescriptionKey, trackInfoDescription);
        String showProgressKey = "StartProgressWhenActionReady";
        boolean shouldShowProgress = showRefreshing;
        outState.putBoolean(showProgressKey, shouldShowProgress);
        String needRefreshKey = "NeedRefreshAction";
        boolean shouldNeedRefresh = needRefreshAction;
        outState.putBoolean(needRefreshKey, shouldNeedRefresh);
        String isExpandableKey = "PlaylistIsExpandable";
        boolean shouldIsExpandable = playlistExpandable;
        outState.putBoolean(isExpandableKey, shouldIsExpandable);
        String statusTextKey = "StatusText";
        String statusTextValue = statusText;
        outState.putString(statusTextKey, statusTextValue);
    }

    @Override
    public void onStart()
    {
        // Binds to AudioService once, registers the three local receivers once each, and redraws
        // the controls. onStop undoes each of these steps, and the null and flag checks keep a
        // repeated onStart from doing the work twice.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!bindRequested)
            {
                // Binding uses the START action with player type 0 and BIND_AUTO_CREATE, so the
                // service is created if it is not running.
                Intent intent = new Intent("com.velvinia.instrumentalmusic.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers are created and registered only while their field is null. onStop unregisters
        // them and sets them back to null, which pairs each registration with one unregistration.
        if (audioServiceReceiver == null)
        {
            String broadcastAction = "com.velvinia.instrumentalmusic.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(broadcastAction);
            String nowPlayingAction = "com.velvinia.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(nowPlayingAction);
            String positionAction = "com.velvinia.instrumentalmusic.broadcast.POSITION_CHANGED";
            filter.addAction(positionAction);
            String trackAction = "com.velvinia.instrumentalmusic.broadcast.TRACK_CHANGED";
            filter.addAction(trackAction);
            String errorAction = "com.velvinia.instrumentalmusic.broadcast.ERROR";
            filter.addAction(errorAction);
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            String ringtoneSetAction = "com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(ringtoneSetAction);
            String ringtoneErrorAction = "com.velvinia.instrumentalmusic.SetRingtoneService.ERROR";
            filter.addAction(ringtoneErrorAction);
            String categoryDefault = "android.intent.category.DEFAULT";
            filter.addCategory(categoryDefault);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            String PLAYLIST_LOADED = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            String PLAYLIST_NOT_LOADED = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(PLAYLIST_NOT_LOADED);
            String PLAYLIST_SAVED = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(PLAYLIST_SAVED);
            String PLAYLIST_EXPANDED = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(PLAYLIST_EXPANDED);
            String errorAction = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.ERROR";
            filter.addAction(errorAction);
            String categoryDefault = "android.intent.category.DEFAULT";
            filter.addCategory(categoryDefault);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls at once from whatever state is known. onServiceConnected draws them
        // again when the binding arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache pass, unbinds, stops blinking, unregisters the receivers and drops
        // view references, leaving onStart to redo it all.
        super.onStop();
        boolean saveAfterStopping = playlistExpandable;
        if (saveAfterStopping)
        {
            saveAfterStopping = !Audio456701_PlaylistManager.isSavingOrExpanding(this);
        }
        if (saveAfterStopping)
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // Unbinds even when only a bind was requested. bindService registers the connection
            // when it is called, so it has to be released before onServiceConnected has run as
            // well.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        stopBlinking();
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are looked up again later. Clearing trackTitleView also lets refreshPlaybackUi
        // fill in the service's title on the next start.
        trackTitleView = null;
        seekBar = null;
        // The refresh indicator is collapsed when leaving. showRefreshing is cleared so the next
        // menu build does not restore it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor)
    {
        // A swatch of -1 means none, and the controls keep their background. The text color is
        // still passed on, where -1 makes applyThemeColors fall back to the theme.
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                int controlsBackground = toolbarColor;
                musicControls.setBackgroundColor(controlsBackground);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The screen's layout is audio_main. onCreate expects it to contain the music_controls
        // stub, the recycler and the ad container.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String ringtoneSetAction = "com.velvinia.instrumentalmusic.SetRingtoneService.RINGTONE_SET";
            boolean ringtoneSet = (ringtoneSetAction).equals(action);
            if (!ringtoneSet)
            {
                String ringtoneErrorAction = "com.velvinia.instrumentalmusic.SetRingtoneService.ERROR";
                (ringtoneErrorAction).equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist with
     * the saved modes and sync it to the service. NOT_LOADED starts an expansion. An ERROR with
     * status ERROR_EXPANDING hides the refresh indicator, and SAVED is accepted without further
     * work.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String PLAYLIST_LOADED = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.PLAYLIST_LOADED";
            boolean playlistLoaded = (PLAYLIST_LOADED).equals(action);
            if (playlistLoaded)
            {
                // sync is decided before the swap. It is true when the service has no playlist or
                // plays one equal to the old shown list, so the service follows the refreshed list
                // only in those cases.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist)));
                // Modes are read before the swap and copied onto the loaded object. The loaded
                // file's own modes therefore never override the saved preferences.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio456701_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    Playlist.ShuffleMode modeShuffle = getShuffleMode();
                    updateShuffleIcon(modeShuffle);
                    Playlist.RepeatMode modeRepeat = getRepeatMode();
                    updateRepeatIcon(modeRepeat);
                    // The loaded list is saved right away, so the JSON on disk matches what is
                    // shown.
                    savePlaylist();
                    if (sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track of the new list starts the blinking again, since
                    // refreshPlaybackUi just stopped it.
                    boolean isPaused = (audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused);
                    if (isPaused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else
            {
                String PLAYLIST_NOT_LOADED = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                boolean playlistNotLoaded = (PLAYLIST_NOT_LOADED).equals(action);
                if (playlistNotLoaded)
                {
                    // No saved list could be loaded, so it is rebuilt from the resource arrays.
                    // That sends a PLAYLIST_EXPANDED broadcast back here later.
                    expandPlaylist();
                }
                else
                {
                    String PLAYLIST_EXPANDED = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                    boolean playlistExpanded = (PLAYLIST_EXPANDED).equals(action);
                    if (playlistExpanded)
                    {
                        // Same install steps as LOADED but without an extra save, because the
                        // expand request asked the manager to save after expanding. The refresh
                        // indicator is hidden even when no playlist came back.
                        boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist)));
                        Playlist.RepeatMode mode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loaded = Audio456701_PlaylistManager.getCurrentPlaylist();
                        if (loaded != null)
                        {
                            playlist = loaded;
                            playlist.repeatMode = mode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            Playlist.ShuffleMode modeShuffle = getShuffleMode();
                            updateShuffleIcon(modeShuffle);
                            Playlist.RepeatMode modeRepeat = getRepeatMode();
                            updateRepeatIcon(modeRepeat);
                            if (sync)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        hideRefreshAction();
                    }
                    else
                    {
                        String PLAYLIST_SAVED = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.PLAYLIST_SAVED";
                        boolean playlistSaved = (PLAYLIST_SAVED).equals(action);
                        if (!playlistSaved)
                        {
                            String errorAction = "com.velvinia.instrumentalmusic.Audio456701.PlaylistManager.broadcast.ERROR";
                            boolean playlistError = (errorAction).equals(action);
                            if (playlistError)
                            {
                                String intentStatus = intent.getStringExtra("com.velvinia.instrumentalmusic.PlaylistManager.extra.STATUS");
                                if (intentStatus != null)
                                {
                                    // valueOf throws when the status is not a PlaylistStatus name.
                                    // Only ERROR_EXPANDING leads to any action.
                                    PlaylistStatus status = PlaylistStatus.valueOf(intentStatus);
                                    switch (status)
                                    {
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
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects player broadcasts in the controls. Every broadcast is dropped unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist)
            {
                return;
            }
            String stateChangedAction = "com.velvinia.instrumentalmusic.broadcast.STATE_CHANGED";
            boolean stateChanged = (stateChangedAction).equals(action);
            if (stateChanged)
            {
                String stateExtra = "com.velvinia.instrumentalmusic.extra.STATE";
                String state = intent.getStringExtra(stateExtra);
                intent.getIntExtra("com.velvinia.instrumentalmusic.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string, so the STATE extra must hold a
                // PlaybackState name.
                AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
                switch (stateValue)
                {
                    // A new track is being prepared. The title comes from the service, pause is
                    // shown, blinking stops, and the bar and label go back to the start.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getTitle();
                            setTrackTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows play and starts the blinking time label, which marks that the
                    // position is frozen.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    // refreshPlaybackUi restarts the position poll and reads the duration again,
                    // because the track may have changed.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On stop, the bar is found again if needed and reset to 0:00. A real title is
                    // cleared to "", while the no_track placeholder is left in place.
                    case Stopped:
                        if (seekBar == null)
                        {
                            int seekBarId = R.id.seekbar;
                            seekBar = (SeekBar) findViewById(seekBarId);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null)
                        {
                            boolean hasTrackTitle = !statusText.equals(getString(R.string.no_track));

                            if (hasTrackTitle)
                            {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list, so the rows can show the new playing or
                // paused marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                String positionAction = "com.velvinia.instrumentalmusic.broadcast.POSITION_CHANGED";
                boolean positionChanged = (positionAction).equals(action);
                // The bar and label jump to the position in the extra. A missing extra gives 0.
                if (positionChanged)
                {
                    if (seekBar != null)
                    {
                        String seekPositionExtra = "com.velvinia.instrumentalmusic.extra.SEEK_POSITION";
                        int position = intent.getIntExtra(seekPositionExtra, 0);
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setCurrentTimeText(timeText);
                    }
                }
                else
                {
                    String nowPlayingAction = "com.velvinia.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED";
                    boolean nowPlayingChanged = (nowPlayingAction).equals(action);
                    // Empty text shows no_track. While the service is stopped, a real title on
                    // screen is replaced with "" instead, matching the Stopped handling. Other
                    // text becomes the title.
                    if (nowPlayingChanged)
                    {
                        String nowPlayingText = "com.velvinia.instrumentalmusic.extra.NOW_PLAYING_TEXT";
                        String title = intent.getStringExtra(nowPlayingText);
                        boolean isEmpty = title == null || title.length() == 0;
                        if (isEmpty)
                        {
                            title = getString(R.string.no_track);
                        }
                        else if (audioService != null)
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped)
                            {
                                boolean hasStatus = statusText != null;
                                if (hasStatus)
                                {
                                    boolean statusMismatch = !statusText.equals(getString(R.string.no_track));
                                    if (statusMismatch)
                                    {
                                        title = "";
                                    }
                                }
                            }
                        }

                        setTrackTitleText(title);
                    }
                    else
                    {
                        String trackChangedAction = "com.velvinia.instrumentalmusic.broadcast.TRACK_CHANGED";
                        boolean trackChanged = (trackChangedAction).equals(action);
                        if (!trackChanged)
                        {
                            String errorAction = "com.velvinia.instrumentalmusic.broadcast.ERROR";
                            boolean playerError = (errorAction).equals(action);
                            // A player error shows its message in place of the track title. A
                            // broadcast without a message changes nothing.
                            if (playerError)
                            {
                                String errorMessage = "com.velvinia.instrumentalmusic.extra.ERROR_MESSAGE";
                                String message = intent.getStringExtra(errorMessage);
                                boolean hasMessage = message != null;
                                if (hasMessage)
                                {
                                    setTrackTitleText(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and cache preferences. It returns whether anything changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the pass reads. doInBackground uses it on the
         * worker thread and onPostExecute on the UI thread.
         */
        Audio456701 activity;

        CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;
            Playlist list = activity.playlist;
            boolean listSupported = list != null;
            AudioCacheService service = activity.audioCacheService;
            boolean serviceSupported = service != null;
            if (listSupported && serviceSupported)
            {
                // keepOffline decides whether downloaded files stay pinned. autoDownload decides
                // whether queued items are sent to the cache service again.
                boolean keepOffline = CachePrefs.keepOffline();
                boolean autoDownload = CachePrefs.autoDownload();
                boolean serviceSupported2 = activity.audioService != null;
                if (serviceSupported2)
                {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no track in this list counts as current.
                    boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int track = 0; track < size; track++)
                    {
                        // Checked before each track, so a cancel from onStop ends the loop within
                        // one track.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(track);
                        if (audioItem != null)
                        {
                            String item = audioItem.uri;
                            boolean currentSame = audioItem.matches(currentItem);
                            boolean itemDownloaded = activity.audioCacheService.hasItem(item);
                            if (itemDownloaded)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(item);
                                boolean itemPinned = cacheItem.pinned;

                                // A pinned item stays pinned only when keepOffline is on and its
                                // cached file exists on disk. A missing file name, a missing file
                                // or keepOffline off removes the pin.
                                if (itemPinned)
                                {
                                    boolean keepFile = false;
                                    if (keepOffline)
                                    {
                                        boolean cacheAvailable = activity.audioCacheService != null;
                                        if (cacheAvailable)
                                        {
                                            boolean cacheFileNameValid = (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                            if (cacheFileNameValid)
                                            {
                                                File cacheItemFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                boolean fileExists = cacheItemFile.exists();
                                                if (fileExists)
                                                {
                                                    keepFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!keepFile)
                                    {
                                        activity.audioCacheService.setItemPinned(item, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // An unpinned DOWNLOADED item is pinned when it could be kept
                                    // offline. Otherwise its state goes back to NONE. Either way
                                    // the list needs a redraw.
                                    CacheItem.CacheState itemState = cacheItem.state;
                                    CacheItem.CacheState downloadedState = CacheItem.CacheState.DOWNLOADED;
                                    boolean isDownloaded = itemState == downloadedState;
                                    if (isDownloaded)
                                    {
                                        boolean keepFile = false;
                                        if (keepOffline)
                                        {
                                            boolean cacheAvailable = activity.audioCacheService != null;
                                            if (cacheAvailable)
                                            {
                                                boolean cacheFileNameValid = (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);

                                                if (cacheFileNameValid)
                                                {
                                                    File cacheItemFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                    boolean fileExists = cacheItemFile.exists();
                                                    if (fileExists)
                                                    {
                                                        keepFile = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (keepFile)
                                        {
                                            activity.audioCacheService.setItemPinned(item, true);
                                        }
                                        else
                                        {
                                            CacheItem.CacheState nextState = CacheItem.CacheState.NONE;
                                            activity.audioCacheService.setItemState(item, nextState);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                CacheItem.CacheState queuedState = CacheItem.CacheState.QUEUED;
                                boolean isQueued = state == queuedState;
                                // With autoDownload on, a queued, downloadable, non-live item is
                                // handed to the cache service again. Otherwise a PLAYING or
                                // STREAMING record for any track other than the current one is set
                                // to STOPPED.
                                if (autoDownload && isQueued)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState playingState = CacheItem.CacheState.PLAYING;
                                    boolean isPlaying = state == playingState;
                                    CacheItem.CacheState streamingState = CacheItem.CacheState.STREAMING;
                                    boolean isStreaming = state == streamingState;
                                    if (isPlaying || isStreaming)
                                    {
                                        boolean isCurrentItem = samePlaylist && currentSame;
                                        if (!isCurrentItem)
                                        {
                                            CacheItem.CacheState stoppedState = CacheItem.CacheState.STOPPED;
                                            activity.audioCacheService.setItemState(item, stoppedState);
                                            changed = true;
                                        }
                                    }
                                }

                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When stopped it is left as it is.
                            if (samePlaylist && currentSame)
                            {
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying)
                                {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming)
                                    {
                                        CacheItem.CacheState streamingState = CacheItem.CacheState.STREAMING;
                                        activity.audioCacheService.setItemState(item, streamingState);
                                    }
                                    else
                                    {
                                        CacheItem.CacheState playingState = CacheItem.CacheState.PLAYING;
                                        activity.audioCacheService.setItemState(item, playingState);
                                    }
                                    changed = true;
                                }
                                else
                                {
                                    boolean isPaused = activity.audioService.isPaused();
                                    if (isPaused)
                                    {
                                        CacheItem.CacheState pausedState = CacheItem.CacheState.PAUSED;
                                        activity.audioCacheService.setItemState(item, pausedState);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the pin and downloaded-file checks run. No
                    // record is moved between playing states.
                    int size = activity.playlist.size();
                    for (int track = 0; track < size; track++)
                    {
                        boolean cancelled = isCancelled();
                        if (cancelled)
                        {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(track);
                        if (audioItem != null)
                        {
                            String item = audioItem.uri;
                            boolean cacheContainsItem = activity.audioCacheService.hasItem(item);
                            if (cacheContainsItem)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(item);
                                boolean itemPinned = cacheItem.pinned;

                                if (itemPinned)
                                {
                                    boolean keepFile = false;
                                    if (keepOffline)
                                    {
                                        boolean cacheAvailable = activity.audioCacheService != null;
                                        if (cacheAvailable)
                                        {
                                            boolean cacheFileNameValid = (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                            if (cacheFileNameValid)
                                            {
                                                File cacheItemFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                boolean fileExists = cacheItemFile.exists();
                                                if (fileExists)
                                                {
                                                    keepFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!keepFile)
                                    {
                                        activity.audioCacheService.setItemPinned(item, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState itemState = cacheItem.state;
                                    CacheItem.CacheState downloadedState = CacheItem.CacheState.DOWNLOADED;
                                    boolean isDownloaded = itemState == downloadedState;
                                    if (isDownloaded)
                                    {
                                        boolean keepFile = false;
                                        if (keepOffline)
                                        {
                                            boolean cacheAvailable = activity.audioCacheService != null;
                                            if (cacheAvailable)
                                            {
                                                boolean cacheFileNameValid = (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0);
                                                if (cacheFileNameValid)
                                                {
                                                    File cacheItemFile = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                    boolean fileExists = cacheItemFile.exists();
                                                    if (fileExists)
                                                    {
                                                        keepFile = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (keepFile)
                                        {
                                            activity.audioCacheService.setItemPinned(item, true);
                                        }
                                        else
                                        {
                                            CacheItem.CacheState nextState = CacheItem.CacheState.NONE;
                                            activity.audioCacheService.setItemState(item, nextState);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service2 = activity.audioCacheService;
            }
            return changed;

        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changed = (Boolean) o;
            // Redraws only after a pass that finished and changed something. The Object result is
            // the boxed boolean from doInBackground, and it is unboxed here.
            if (!isCancelled() && changed)
            {
                RecyclerView recyclerview = activity.recyclerView;
                if (recyclerview != null)
                {
                    RecyclerView.Adapter adapter = recyclerview.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
