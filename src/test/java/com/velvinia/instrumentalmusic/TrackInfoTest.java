/*
 * Each test opens a screen under Robolectric, seeds ShadowMediaMetadataRetriever with tags or an
 * exception for the exact DataSource the screen will use, picks the row's menu item and idles the
 * main looper, then reads the newest dialog's text views or the latest toast. setUp makes
 * AsyncTask work run inline and builds asset keys from file offsets, so seeding must happen before
 * askTrackInfo. The local HttpServer answers /7.html with the field page and counts each hit. The
 * last test drives Downloader alone and records its listener calls in order.
 */
package com.velvinia.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from a row's context menu: the progress dialog, then the info dialog with a file's
 * tags or a live stream's status (served here by a local server standing in for Shoutcast), or a
 * toast when the fetch fails. The fetches run on the test's thread. Robolectric's removeDialog only
 * forgets a dialog (it stays showing), so a closed dialog is one the screen no longer holds.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    // Audio456701's rows: 0 asset morning_sine.ogg, 3 URL track, 4 live stream.
    private static final String STATUS = "<html><body>3,1,7,32,2,128,Song, by Someone</body></html>";

    /**
     * Created and started in setUp and stopped in tearDown, so each test gets a fresh server on a
     * free port.
     */
    private HttpServer server;
    /**
     * Body that /7.html serves. Tests may change it between fetches, and an empty string makes the
     * handler answer 404 with no body.
     */
    private String page = STATUS;
    /**
     * Counts hits on /7.html, so a test can tell whether a fetch reached the server at all.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // With Runnable::run, an AsyncTask's background work runs at execute(), so one idle of the
        // main looper afterwards delivers its result; the cancel test replaces this with a paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's DataSource becomes "asset@" plus its start offset, which assetSource rebuilds
        // from the same asset, so metadata seeded by the test matches what the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 lets the system pick a free port, which base() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows, which is the case only for the
            // empty page answered with 404.
            exchange.sendResponseHeaders(page.isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String base() {
        // Tests append "/stream" to this, and the counter shows that the live-stream fetch asks
        // /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        AppHost host = new AppHost();
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Runs after setup(), so the activity has already been created, started and resumed.
        host.run();
        return activity;
    }

    private static AudioItem row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }

    /** Picks "Track info" in the row's context menu, as the user does, and lets the fetch finish. */
    private static void askTrackInfo(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ItemContextMenuListener) screen).onItemContextMenu(menu, index);
        MenuItem info = null;
        // Keeps the last item in group 6; if no item has that group, null reaches
        // onContextItemSelected.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        // Runs everything posted to the main thread, including the fetch's result delivery, so the
        // dialog or toast exists before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A view that is not shown gives null, so assertNull on a field means the dialog hides it.
        return view.isShown() ? view.getText().toString() : null;
    }

    private static void addTags(DataSource source) {
        // These values come back only for a DataSource equal to the one the screen hands the
        // retriever.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    private static DataSource assetSource(Activity screen, String asset) throws Exception {
        // Must use the same offset key as the transform in setUp; openFd throws for an asset that
        // is not packaged.
        return DataSource.toDataSource("asset@" + screen.getAssets().openFd(asset).getStartOffset());
    }

    private static void assertTagsShown(AudioItem item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking for AlertDialog and isShowing tells the info dialog apart from the progress
        // dialog shown before it.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // The dialog takes its title from the row, not from the "Tag title" tag; the Audio456702
        // test expects the tag instead.
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("Tag artist", text(dialog, R.id.artist_text));
        assertEquals("Tag album", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Audio456701 screen = open(Audio456701.class);
        addTags(assetSource(screen, row(screen, 0).uri));
        askTrackInfo(screen, 0);
        assertTagsShown(row(screen, 0));
    }

    @Test
    public void urlTrackShowsItsTags() {
        Audio456701 screen = open(Audio456701.class);
        // URL rows are keyed by their URL with null headers.
        addTags(DataSource.toDataSource(row(screen, 3).uri, null));
        askTrackInfo(screen, 3);
        assertTagsShown(row(screen, 3));
    }

    @Test
    public void liveStreamShowsTheServersStatus() {
        Audio456701 screen = open(Audio456701.class);
        AudioItem live = row(screen, 4);
        // Points the live row at the local server before the fetch starts.
        live.uri = base() + "/stream";
        askTrackInfo(screen, 4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String nl = System.getProperty("line.separator");
        // From STATUS "3,1,7,32,2,128,Song, by Someone": 3 listeners, status 1 shown as "Online",
        // peak 7, max 32, 2 unique, 128 kbps, and everything after the sixth comma, the song with
        // its own comma, is appended under the title.
        assertEquals(live.title + nl + nl + "Song, by Someone", text(dialog, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 7" + nl
                + "Max listeners: 32" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(live.description, text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void failingFetchClosesWithAToast() {
        Audio456701 screen = open(Audio456701.class);
        String url = row(screen, 3).uri;
        // The shadow throws this when the screen sets that data source, which makes the fetch
        // fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, null), new IllegalArgumentException());
        askTrackInfo(screen, 3);
        assertEquals(screen.getString(R.string.unable_to_download_from_url, url), ShadowToast.getTextOfLatestToast());
        // Neither dialog 2 nor dialog 3 is still held by the screen after the failure.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() {
        // The paused executor keeps the fetch queued until runAll, so the cancel comes before any
        // background work.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Audio456701 screen = open(Audio456701.class);
        row(screen, 4).uri = base() + "/stream";
        askTrackInfo(screen, 4);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // Even though runAll ran the queued task, the server was never asked, so cancelling
        // stopped the fetch itself.
        assertEquals(0, statusRequests.get());
    }

    @Test
    public void badStatusPageIsNotAskedForAgain() {
        // Only one field instead of seven, so the status cannot be parsed.
        page = "<html><body>Server is busy</body></html>";
        Audio456701 screen = open(Audio456701.class);
        AudioItem live = row(screen, 4);
        live.uri = base() + "/stream";
        askTrackInfo(screen, 4);
        assertEquals(live.title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
        page = STATUS;
        // Cleared so that the second ask must set it again; the counter still at 1 shows that this
        // ask did not request the page, even though the page is now valid.
        screen.trackInfoTitle = null;
        askTrackInfo(screen, 4);
        assertEquals(1, statusRequests.get());
        assertEquals(live.title, screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void audio456702TrackInfoGoesThroughItsOwnClasses() throws Exception {
        Audio456702 screen = open(Audio456702.class);
        addTags(assetSource(screen, row(screen, 0).uri));
        askTrackInfo(screen, 0);
        // This screen keeps the tag's title, unlike Audio456701, which shows the row's title.
        assertEquals("Tag title", screen.infoTrackTitle);
        assertEquals("Tag artist", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
        row(screen, 0).uri = "missing.ogg";
        askTrackInfo(screen, 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio462893TrackInfoGoesThroughItsOwnClasses() throws Exception {
        // Its list (Audio462913's) as an earlier run saved it, so that LOAD finds it.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio462913_playlist.json", 0)) {
            // Written with mode 0 (private) and the current time as its timestamp; the second
            // track has no title.
            out.write(("{\"timestamp\": " + System.currentTimeMillis() + ", \"shuffleMode\": \"SEQUENTIAL\","
                    + " \"repeatMode\": \"OFF\", \"tracks\": [{\"uri\": \"evening_triangle.ogg\", \"title\": \"Row title\","
                    + " \"type\": \"ASSET\"}, {\"uri\": \"missing.ogg\", \"type\": \"ASSET\"}]}").getBytes("UTF-8"));
        }
        Audio462893 screen = open(Audio462893.class);
        addTags(assetSource(screen, "evening_triangle.ogg"));
        askTrackInfo(screen, 0);
        // The row's saved title is shown, not the tag's.
        assertEquals("Row title", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("Tag artist", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
        askTrackInfo(screen, 1);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Downloader's reports: what went wrong, then always the end of the fetch. */
    private List<String> download(String url) {
        // The listener records each callback in order, so a failure shows up as an error entry
        // followed by onMetadata(null).
        final List<String> calls = new ArrayList<String>();
        new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onMetadata(ShoutcastInfo info) {
                calls.add(info == null ? "null" : info.getName());
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        }).execute(url);
        // Delivers the listener callbacks; under the inline executor the download has already run.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void statusPageErrors() throws Exception {
        String stream = base() + "/stream";
        page = "<html><body>3,1,7</body></html>";
        // Too few fields and a non-numeric field both give -3, a 404 gives -2, and a refused
        // connection gives -1; each is followed by onMetadata(null).
        assertEquals(List.of(stream + " -3", "null"), download(stream));
        page = "<html><body>3,1,seven,32,2,128,Song</body></html>";
        assertEquals(List.of(stream + " -3", "null"), download(stream));
        page = "";
        assertEquals(List.of(stream + " -2", "null"), download(stream));
        // With the server stopped, the connection fails, which gives the -1 case.
        server.stop(0);
        assertEquals(List.of(stream + " -1", "null"), download(stream));
    }
}
