/*
 * Parameterized over five screens: each run loads that screen's PlaylistManager by class name. It
 * drives LOAD, EXPAND, SAVE and CANCEL by calling onHandleIntent reflectively on a new manager,
 * then idles the main looper so local broadcasts reach received. State passes through the
 * manager's static current playlist, a status kept in SharedPreferences and the JSON file.
 * Audio462913 names its static helpers differently from the other screens, so setCurrent, current
 * and the load-intent lookup pick the name by screen. listen clears the static playlist before
 * each test.
 */
package com.velvinia.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of the five PlaylistManagers, each started with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names are shared by all managers, while the action and broadcast names carry each
     * screen's prefix().
     */
    private static final String EXTRA = "com.velvinia.instrumentalmusic.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /**
     * The name pattern labels each run with its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"Audio456701"}, {"Audio456702"}, {"Audio456706"},
                {"Audio462893"}, {"Audio462913"}});
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final List<Intent> received = new ArrayList<Intent>();
    private Application app;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // The class is looked up from the screen name and cast without a check, so a missing class
        // fails the constructor.
        managerClass = (Class<? extends IntentService>) Class.forName(
                "com.velvinia.instrumentalmusic." + screen + "_PlaylistManager");
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is static and so outlives a test; it is cleared before each run.
        setCurrent(null);
    }

    private String prefix() {
        return "com.velvinia.instrumentalmusic." + screen + ".PlaylistManager.";
    }

    /**
     * Takes the first declared method whose name and argument count match, without checking
     * parameter types, and invokes it as static with a null receiver. Any failure, or the lack of
     * such a method, becomes an AssertionError.
     */
    private Object call(String name, Object... args) {
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().equals(name) && (method.getParameterTypes().length == args.length)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    private void setCurrent(Playlist playlist) {
        call(screen.equals("Audio462913") ? "setLastPlaylist" : "setCurrentPlaylist", playlist);
    }

    private Playlist current() {
        return (Playlist) call(screen.equals("Audio462913") ? "getLastPlaylist" : "getCurrentPlaylist");
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) call("readStatus", (ContextWrapper) app);
    }

    /** Runs one intent through a new manager as the host does, then delivers its broadcasts. */
    private void run(IntentService manager, String action, Intent intent) {
        intent.setAction(prefix() + "action." + action);
        intent.setClass(app, managerClass);
        try {
            // onHandleIntent is protected on IntentService, so it is fetched there and made
            // accessible. The manager's override then runs on the test thread.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Delivers the broadcasts the job posted before the caller inspects received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentService manager() {
        return Robolectric.buildService(managerClass).create().get();
    }

    /**
     * The age limit is given in milliseconds.
     */
    private Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * An empty playlist with storage key and id taken from the screen, set as current before
     * EXPAND fills it.
     */
    private Playlist template() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.storageKey = screen + "/playlist";
        builder.playlistId = screen;
        return builder.build();
    }

    /**
     * Every screen builds from the Audio456701 arrays. After saving, the JSON timestamp is
     * rewritten to now minus age, so the file reads as that old: 2 * 86400000 against a limit of
     * 86400000 gives STALE.
     */
    private Playlist savedPlaylist(long age) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio456701_track_files,
                R.array.Audio456701_track_titles, R.array.Audio456701_track_descriptions,
                R.array.Audio456701_track_types);
        builder.playlistId = screen;
        Playlist playlist = builder.build();
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - age);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        return playlist;
    }

    private String[] files() {
        return app.getResources().getStringArray(R.array.Audio456701_track_files);
    }

    private Intent last(String broadcast) {
        // Checks that the newest broadcast has the expected action and returns it.
        Intent intent = received.get(received.size() - 1);
        assertEquals(prefix() + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    @Test
    public void loadOfAFreshFileBroadcastsThePlaylist() throws Exception {
        savedPlaylist(60000L);
        // A file 60 s old against a one-day limit is loaded and marked FRESH.
        run(manager(), "LOAD", load(86400000L));
        assertEquals(screen, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(files().length, current().size());
        assertEquals(files()[1], current().getUri(1));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadOfAStaleFileIsRefused() throws Exception {
        savedPlaylist(2 * 86400000L);
        run(manager(), "LOAD", load(86400000L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // the load intent the screens build for a PendingIntent takes a file of any age
        Intent anyAge = (Intent) call(screen.equals("Audio462913") ? "buildLoadIntent" : "createLoadIntent", app, FILE);
        run(manager(), "LOAD", anyAge);
        last("PLAYLIST_LOADED");
    }

    @Test
    public void loadOfAMissingFileReportsNotFound() {
        // No file has been written in this test, so the load reports NOT_FOUND.
        run(manager(), "LOAD", load(0L));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void loadOfADamagedFileIsAnError() throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write("no playlist".getBytes("UTF-8"));
        out.close();
        run(manager(), "LOAD", load(0L));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    private Intent expand() {
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio456701_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio456701_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio456701_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio456701_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesAfter() throws Exception {
        setCurrent(template());
        run(manager(), "EXPAND", expand());
        // SAVE_AFTER_EXPANDING gives exactly two broadcasts: EXPANDED first, then SAVED.
        assertEquals(2, received.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(files().length, current().size());
        assertEquals(app.getResources().getStringArray(R.array.Audio456701_track_titles)[1], current().getItem(1).title);
        assertEquals(PlaylistStatus.SAVED, status());
        // A new loader reading the file back shows that the save wrote every track.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, FILE);
        assertEquals(files().length, loader.read(app).size());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = savedPlaylist(0L);
        playlist.setCurrentIndex(1);
        setCurrent(playlist);
        run(manager(), "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "other.json"));
        last("PLAYLIST_SAVED");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "other.json");
        Playlist read = loader.read(app);
        // The round trip keeps both the playlist and its current index of 1.
        assertTrue(read.sameAs(playlist));
        assertEquals(1, read.getCurrentIndex());
        // without a current playlist the save fails
        setCurrent(null);
        run(manager(), "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "other.json"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheLoadsAndExpandsAfterIt() throws Exception {
        savedPlaylist(0L);
        IntentService manager = manager();
        Intent cancel = new Intent(prefix() + "action.CANCEL", null, app, managerClass);
        // CANCEL goes through onStartCommand, as the host delivers it. The LOAD and EXPAND that
        // follow on the same manager both end in cancelled errors.
        manager.onStartCommand(cancel, 0, 1);
        run(manager, "LOAD", load(0L));
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        received.clear();
        setCurrent(template());
        run(manager, "EXPAND", expand());
        // Only the error is broadcast, with neither EXPANDED nor SAVED.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusIsReadFromPreferences() {
        ContextWrapper context = new ContextWrapper(app);
        // The preferences name is the action prefix without its trailing dot, and the status is
        // kept under the key STATUS.
        String prefs = "com.velvinia.instrumentalmusic." + screen + ".PlaylistManager";
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue((Boolean) call("isExpanding", context));
        assertTrue((Boolean) call("isLoadingOrExpanding", context));
        assertTrue((Boolean) call("isSavingOrExpanding", context));
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue((Boolean) call("isLoadingOrExpanding", context));
        // LOADING counts as loading but not as saving.
        assertFalse((Boolean) call("isSavingOrExpanding", context));
        // With no stored status, readStatus gives UNKNOWN.
        app.getSharedPreferences(prefs, 0).edit().clear().commit();
        assertEquals(PlaylistStatus.UNKNOWN, status());
    }
}
