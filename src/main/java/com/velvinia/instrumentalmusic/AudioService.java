/*
 * Plays a Playlist through one MediaPlayer at a time, driven by start intents and by bound screens
 * that hand it a list. Each track goes to Preparing through prepareAsync; onPrepared moves it to
 * Playing unless a pause came first. onCompletion lets the playlist pick the next track, while
 * onError or a failed data source stops everything and broadcasts an error. Every state change is
 * copied into the playlist, broadcast locally and shown in a notification whose buttons send the
 * same actions back. A PLAY for a list not in memory fires the list's load intent and starts once
 * a PLAYLIST_LOADED broadcast and loadedPlaylist both name that list.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. Screens bind to it for its state and start it with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions. It plays the playlist handed to it with setPlaylist, tells the screens what
 * happens through local broadcasts and keeps a notification with its controls while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name() in EXTRA_STATE, so renaming a constant changes what receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.velvinia.instrumentalmusic.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String EXTRA_PREFIX = "com.velvinia.instrumentalmusic.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.velvinia.instrumentalmusic.broadcast.";
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT added by
     * newBroadcast, so a receiver's filter must carry that category.
     */
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String NOTIFICATION_CHANNEL_ID = "com.velvinia.instrumentalmusic.audio";

    /**
     * The list a playlist manager loaded or expanded last. The managers hand it over from their
     * worker thread before their broadcast goes out.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * The track a PLAY that waits for its playlist to be reloaded starts with, when autoStart is
     * still set once the list arrives. A screen that hands over its own list clears autoStart.
     */
    public int startIndex;
    /**
     * Set by reloadAndPlay, and cleared either when the load receiver starts playing or by a
     * screen through setAutoStart(false).
     */
    private boolean autoStart;
    /**
     * The id a loaded list must carry before the load receiver accepts it.
     */
    private String pendingPlaylistId;
    /**
     * At most one is registered: each reload replaces the last one, and onDestroy unregisters it.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    private Playlist playlist;
    /**
     * Compared by identity in play and set to null by stop, which forces a new player next time.
     */
    private AudioItem currentItem;
    /**
     * Shown in the notification and in error messages: the item's title, or its uri when the title
     * is empty.
     */
    private String title = "";
    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until releasePlayer; it guards calls that need a prepared player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken as an ordinal from PLAY and sent back with state broadcasts and control intents, so
     * the notification's buttons keep it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Static so a manager can hand the list over without binding; volatile because a worker thread
     * writes it and the main-thread receiver reads it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Gets the expanded list, which replaces a loaded copy of it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, so only START_NOT_STICKY is returned.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The extra must be a valid PlayerType ordinal; when it is absent, 0 picks the first
            // constant.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A reload happens only when a load intent and an id are given and the list in memory
            // is missing or another one.
            if (loadIntent != null && playlistId != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Started later on, by a PendingIntent: the list this track belongs to is loaded
                // again first, and the track starts once the manager has it.
                reloadAndPlay(loadIntent, playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getIntExtra(EXTRA_TRACK_INDEX, 0), intent.getStringExtra(EXTRA_TITLE));
            } else if (playlist != null) {
                // Without EXTRA_TRACK_INDEX it plays the current index, which play then resumes in
                // place when that track is paused.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance returns false when MANUAL advancing finds no next track, and then nothing
            // changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Plays whatever index previous() leaves, even when it did not move.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * These getters let a screen build start intents without access to the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Copies the current state into the new list, so its playbackState agrees with the player at
     * once; nothing starts playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** True unless paused: a screen's auto-play may then take over the player. */
    public boolean isActive() {
        // Also true while Stopped or Preparing.
        return state != PlaybackState.Paused;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** True while the track comes from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The position in ms, or -1 while no track is ready. */
    public int getPosition() {
        // isPrepared comes first, because a MediaPlayer that is not prepared cannot report a
        // position.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 while no track is ready and for a live stream. */
    public int getDuration() {
        // Live streams report -1 because they have no fixed length.
        return isPrepared() && !currentItem.type.isLive() ? mediaPlayer.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Ignored while there is no playlist.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Ignored until prepared. The broadcast carries the requested position, not one read back from
     * the player.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private boolean isPrepared() {
        return mediaPlayer != null && prepared;
    }

    private void reloadAndPlay(PendingIntent loadIntent, String playlistId, String managerPrefix, int trackIndex,
                               String trackTitle) {
        // Stores what to start once the list arrives; the title lets the notification and errors
        // name the track before then.
        pendingPlaylistId = playlistId;
        startIndex = trackIndex;
        autoStart = true;
        if (trackTitle != null) {
            title = trackTitle;
        }
        // The old receiver goes first, so an earlier reload cannot start its own list later.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                // The broadcast alone is not enough: autoStart must still be set, a list must have
                // been handed over, and its id must be the one requested.
                if (autoStart && loaded != null && loaded.id.equals(pendingPlaylistId)) {
                    // Cleared before playing, so a repeated PLAYLIST_LOADED broadcast does not
                    // restart the track.
                    autoStart = false;
                    setPlaylist(loaded);
                    play(startIndex);
                }
            }
        };
        // The action comes from the manager's prefix: a prefix "p." listens for
        // "p.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            // A cancelled PendingIntent only produces an error broadcast.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastError(getString(R.string.player_error, title));
        }
    }

    private void play(int trackIndex) {
        // A missing list or an out-of-range index is ignored without a broadcast.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // Marks the track as current even when it is already in the player.
        playlist.setCurrentIndex(trackIndex);
        // Checks identity, not matches(). Once Stopped, even the same item is loaded again from
        // scratch.
        if (item == currentItem && state != PlaybackState.Stopped) {
            // The track in the player already: a paused one goes on, a playing one is left alone.
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    mediaPlayer.start();
                }
                // A paused track that was never prepared goes back to Preparing, so onPrepared
                // will start it.
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            return;
        }
        // The old player is released before the new one is made, so only one ever exists.
        releasePlayer();
        currentItem = item;
        title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks lie in the playlist's folder, when it has one.
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; an empty
                // or null folder uses the uri alone.
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                // Offset and length are passed because the asset's bytes lie inside a larger
                // package file.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // URL, LIVE and any other non-asset type open the uri directly.
                mediaPlayer.setDataSource(item.uri);
            }
            // Sent before preparing, so screens show the new track while it loads.
            Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            broadcastManager.sendBroadcast(trackChanged);
            Intent nowPlaying = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            nowPlaying.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
            broadcastManager.sendBroadcast(nowPlaying);
            // Preparing is set before prepareAsync, so onPrepared finds it and starts playback.
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An IOException from opening the asset or setting the source stops the service and
            // reports the error.
            fail();
        }
    }

    /**
     * Does nothing while Stopped or already Paused.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The track stays paused once it is ready.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * stopSelf comes after setState, so the Stopped broadcast goes out and the notification is
     * removed first.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }

    private void fail() {
        // The message names the track whose playback failed.
        String message = getString(R.string.player_error, title);
        stop();
        broadcastError(message);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Always marks the player ready, but starts only while still Preparing, so a pause during
        // loading keeps the track paused.
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At a track's end the playlist's repeat and shuffle modes choose the next one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC advancing follows the repeat and shuffle modes; false means the list has ended
        // and the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            // Cleared so that repeating the same item instance still builds a new player instead
            // of being taken as already playing.
            currentItem = null;
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Updates the field, copies it into the playlist, broadcasts it, then adjusts the
     * notification, in that order.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcastManager.sendBroadcast(intent);
        if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification along with foreground status.
            stopForeground(true);
        } else if (newState != PlaybackState.Paused) {
            // Preparing and Playing hold foreground status with the current notification.
            startForeground(R.id.player_notification, buildNotification());
        } else {
            // Paused leaves foreground but keeps the notification, which is posted again to show
            // the play button.
            stopForeground(false);
            notificationManager.notify(R.id.player_notification, buildNotification());
        }
    }

    /** Shows the track and the controls: previous, play or pause, next and stop. */
    private Notification buildNotification() {
        // Preparing counts as playing, so the notification offers pause while a track loads.
        boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setOngoing(playing)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.player_previous),
                        controlIntent(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.player_pause : R.string.player_play),
                        controlIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.player_next), controlIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.player_stop),
                        controlIntent(ACTION_STOP));
        if (open != null) {
            // Lets the opened screen tell that it came from the notification.
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private PendingIntent controlIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // Carries the player type, so a PLAY from the notification keeps it; without a track index
        // it resumes the current track.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        // Each action gets its own request code from its hash.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
