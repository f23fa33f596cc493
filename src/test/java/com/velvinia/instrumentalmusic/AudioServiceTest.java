/*
 * Robolectric tests of AudioService playback. The service is driven with action intents through
 * onStartCommand against a three-track playlist: one asset track and two URL tracks. A shadow
 * MediaPlayer gives every track 1000 ms. Broadcasts from the service are collected in broadcasts,
 * and lastState picks the newest playback state out of them. send idles the main looper after each
 * command, and playToEnd advances the clock past a track's end so completion handling runs. The
 * tests cover play, pause, stop, next and previous, seeking, open failures, repeat and shuffle
 * modes, and reloading a playlist through a PendingIntent.
 */
package com.velvinia.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String EXTRA = "com.velvinia.instrumentalmusic.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Every track lasts one second in the shadow decoder.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = newPlaylist();
        service.setPlaylist(playlist);
        // The filter of the screens' AudioServiceReceiver.
        IntentFilter filter = new IntentFilter("com.velvinia.instrumentalmusic.broadcast.STATE_CHANGED");
        filter.addAction("com.velvinia.instrumentalmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.velvinia.instrumentalmusic.broadcast.POSITION_CHANGED");
        filter.addAction("com.velvinia.instrumentalmusic.broadcast.TRACK_CHANGED");
        filter.addAction("com.velvinia.instrumentalmusic.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Playlist newPlaylist()
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        // Uses the id of the Audio456701 screen, whose playlist manager the PendingIntent test
        // also relies on.
        builder.playlistId = "Audio456701";
        // The four arrays match by index, so track A is the asset morning_sine.ogg and B and C are
        // URLs.
        builder.addTracks(new String[]{"morning_sine.ogg", "http://localhost/b.ogg", "http://localhost/c.ogg"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "url", "url"});
        return builder.build();
    }

    private void send(String action, int trackIndex)
    {
        // An explicit intent aimed at AudioService. A trackIndex below 0 leaves out the
        // TRACK_INDEX extra.
        Intent intent = new Intent("com.velvinia.instrumentalmusic.audio.action." + action, null, app, AudioService.class);
        if (trackIndex >= 0)
        {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd()
    {
        // 1100 ms is more than the 1000 ms every track lasts, so the current track's completion
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Returns the STATE of the newest STATE_CHANGED broadcast, or null if there has been none.
     */
    private String lastState()
    {
        String state = null;
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().endsWith("STATE_CHANGED"))
            {
                state = intent.getStringExtra(EXTRA + "STATE");
            }
        }
        return state;
    }

    @Test
    public void playStartsTheTrackAndTellsTheScreens()
    {
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("A", service.getTitle());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("A", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            String action = intent.getAction();
            // Each broadcast becomes "ACTION:STATE:TEXT", with the action cut to its last dotted
            // segment and null wherever an extra is absent.
            seen.add(action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(EXTRA + "STATE")
                    + ":" + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        }
        assertEquals("[TRACK_CHANGED:null:null, NOW_PLAYING_TEXT_CHANGED:null:A, STATE_CHANGED:Preparing:null, "
                + "STATE_CHANGED:Playing:null]", seen.toString());
    }

    @Test
    public void pauseThenPlayResumes()
    {
        send("PLAY", 1);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        send("PLAY", 1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopDropsTheTrack()
    {
        send("PLAY", 1);
        send("STOP", -1);
        assertEquals("Stopped", lastState());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList()
    {
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals("B", service.getCurrentItem().title);
        // From B, the first PREVIOUS goes to A and the second wraps round to the last track, C.
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals("C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePlayerAndTellsTheScreens()
    {
        send("PLAY", 1);
        send("PAUSE", -1);
        // The seek happens while paused, so the position still reads 500 when the test checks it.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // The newest broadcast carries the new position in SEEK_POSITION.
        assertEquals(500, last.getIntExtra(EXTRA + "SEEK_POSITION", 0));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported()
    {
        // Opening B's URL now throws, and the error message names the track by its title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/b.ogg"), new IOException("gone"));
        send("PLAY", 1);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Unable to play B", last.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void repeatOneReplaysTheTrack()
    {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        playToEnd();
        // After the track ends the index stays at 1, and playback goes on.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAllGoesFromTheLastTrackToTheFirst()
    {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 2 is the last track, so ALL_TRACKS wraps round to A.
        send("PLAY", 2);
        playToEnd();
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack()
    {
        // No repeat mode is set, so after the last track ends nothing else is played.
        send("PLAY", 2);
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops()
    {
        // As the screens do: the shuffled order starts with the current track.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<String> played = new HashSet<>();
        send("PLAY", 1);
        // The loop runs until no track is left. add() returning false would show a title played
        // twice, and three distinct titles show that each was played once.
        while (service.hasTrack())
        {
            assertTrue(played.add(service.getCurrentItem().title));
            playToEnd();
        }
        assertEquals(3, played.size());
    }

    @Test
    public void playFromAPendingIntentReloadsItsPlaylist() throws Exception
    {
        // Writes the file that the load intent below names.
        new Playlist.PlaylistLoader(newPlaylist()).save(app, "Audio456701_playlist.json");
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        // The PLAY intent as Audio456701 builds it for the cache service's autoplay.
        Intent play = new Intent("com.velvinia.instrumentalmusic.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", "Audio456701");
        // The intent carries TRACK_INDEX 2, the playlist id, the manager's action prefix and the
        // title C, together with the PendingIntent that reloads the list.
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio456701_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", "C");
        Intent load = Audio456701_PlaylistManager.createLoadIntent(app, "Audio456701_playlist.json");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The new service has no playlist, and it sends the PendingIntent, which shows up as a
        // started service. The test hands that start to a manager itself. After the looper idles,
        // the service holds the loaded playlist and is playing C.
        fresh.onStartCommand(play, 0, 1);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Audio456701_PlaylistManager manager = Robolectric.buildService(Audio456701_PlaylistManager.class).create().get();
        manager.onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio456701", fresh.getPlaylist().id);
        assertEquals("C", fresh.getCurrentItem().title);
        assertTrue(fresh.isPlaying());
    }
}
