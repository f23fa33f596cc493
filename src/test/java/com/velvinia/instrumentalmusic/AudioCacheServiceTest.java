package com.velvinia.instrumentalmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService's jobs, by the intents it takes, against files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, extra and broadcast name, as in X + "extra.FILE".
     */
    private static final String X = "com.velvinia.instrumentalmusic.";
    /**
     * Refilled in setUp from a fixed seed, so every test serves the same 50000 bytes and a
     * downloaded file can be compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[50000];

    private HttpServer server;
    private Application app;
    private AudioCacheService service;
    private FileDownloader downloader;
    private int startId;
    /**
     * Every recorded broadcast, in arrival order. await and states always scan it from the start,
     * so an older match is found first unless the list is cleared.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(AUDIO);
        // Port 0 lets the system pick a free port, and url() reads it back from the running
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool thread for each exchange keeps the slow handler from holding up the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends 200 chunks of 1000 bytes at 50 ms intervals, about 10 s in all. The length of 0
        // means a chunked reply, so the download is still running when a test cancels it.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        // Set before the service is created, so storage reads as mounted from the service's first
        // call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Nine broadcast actions are listed. The default category is added because a filter
        // matches an intent only if it lists every category that intent carries.
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Made through create so that tearDown destroys it along with any later services.
        service = create(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives a test: its receivers must go with the test
        for (ServiceController<?> controller : controllers) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /**
     * Records each controller so that tearDown can destroy every service a test built.
     */
    private <T extends android.app.Service> T create(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        return controller.get();
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Each call gets a new start id, so no two starts share one. The extra's name is built from X
     * in the same way as the action's.
     */
    private void start(AudioCacheService s, String action, String extra, String value) {
        s.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, ++startId);
    }

    /** Hands every service start recorded so far to its service, as the host would. */
    private void runStartedServices() {
        Intent intent;
        // Idling first lets work the service posted to the main looper record its starts before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // One FileDownloader is created on first use and kept, so later downloads reach the
            // same instance. The other three classes get a new instance per intent, and
            // onHandleIntent runs on the test thread. Starts for any other class are dropped.
            if (name.equals(FileDownloader.class.getName())) {
                // runs the download on the downloader's own thread
                if (downloader == null) downloader = create(FileDownloader.class);
                downloader.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            // Idling after each intent delivers the broadcasts it posted before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first AudioCache broadcast of this action (and state, for STATUS_CHANGE), waiting up to 10 s. */
    private Intent await(String action, String state) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep each give about 10 s. Every round runs the recorded
        // starts again, so work that leads to further starts keeps moving.
        for (int i = 0; i < 1000; i++) {
            runStartedServices();
            for (Intent intent : received) {
                if (intent.getAction().equals(X + "AudioCache.broadcast." + action)
                        && (state == null || state.equals(intent.getStringExtra(X + "extra.STATUS")))) return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " " + state + " broadcast");
    }

    /**
     * STATUS extras of the broadcasts whose FILE extra equals uri, in the order they were sent.
     */
    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (uri.equals(intent.getStringExtra(X + "extra.FILE"))) states.add(intent.getStringExtra(X + "extra.STATUS"));
        }
        return states;
    }

    private String download(String path) throws InterruptedException {
        start(service, "DOWNLOAD", "FROM_URI", url(path));
        runStartedServices();
        // Returns the cached file's path from the first DOWNLOADED broadcast.
        return await("DOWNLOADED", null).getStringExtra(X + "extra.TO_PATH");
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws Exception {
        start(service, "DOWNLOAD", "FROM_URI", url("/song.mp3"));
        // The notification is already posted when the download is queued, before any downloader
        // has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedServices();
        Intent done = await("DOWNLOADED", null);

        File file = new File(done.getStringExtra(X + "extra.TO_PATH"));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The same URI passes through QUEUED, DOWNLOADING and DOWNLOADED, in that order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url("/song.mp3")));
        assertTrue(service.isReady(url("/song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondDownloadOfACachedUrlIsAlreadyInCache() throws Exception {
        String path = download("/song.mp3");
        start(service, "DOWNLOAD", "FROM_URI", url("/song.mp3"));

        // No service start is recorded for the repeat, so the cached file is reported without a
        // second download.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, await("ALREADY_IN_CACHE", null).getStringExtra(X + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlIsRefused() throws Exception {
        start(service, "DOWNLOAD", "FROM_URI", url("/page.mp3"));
        runStartedServices();

        assertTrue(await("ERROR", null).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/page.mp3")).state);
        // A refused body leaves no file behind in the cache folder.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void missingFileAndUnreachableAddressAreErrors() throws Exception {
        int closedPort;
        // Binding and then closing a socket on port 0 yields a port with nothing listening, so
        // connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (String uri : new String[] {url("/missing.mp3"), "http://127.0.0.1:" + closedPort + "/song.mp3"}) {
            // Cleared so that await cannot match the ERROR left by the previous URI.
            received.clear();
            start(service, "DOWNLOAD", "FROM_URI", uri);
            runStartedServices();
            await("STATUS_CHANGE", "ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        }
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        start(service, "DOWNLOAD", "FROM_URI", url("/slow.mp3"));
        runStartedServices();
        await("DOWNLOADING", null);
        // The cancel comes after DOWNLOADING, while the slow stream is still sending.
        service.cancelDownload(url("/slow.mp3"));
        runStartedServices();

        await("STATUS_CHANGE", "CANCELLED");
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download("/song.mp3");
        start(service, "DELETE", "FROM_URI", url("/song.mp3"));

        assertEquals(path, await("DELETED", null).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isReady(url("/song.mp3")));
    }

    @Test
    public void saveCacheAndLoadCacheKeepTheIndex() throws Exception {
        service.setCurrentFile("saved_index.dat");
        // No index file exists yet, so whatever load this prompts finds nothing.
        runStartedServices();                                   // nothing to load yet
        service.setItemPinned("http://host/a.mp3", true);
        service.setItemState("http://host/a.mp3", CacheItem.CacheState.READY);
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, ++startId);
        runStartedServices();
        assertEquals("saved_index.dat", await("SAVED", null).getStringExtra(X + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("saved_index.dat").exists());

        // a new service process: nothing in memory
        AudioCacheService.registerCache("saved_index.dat", null);
        AudioCacheService other = create(AudioCacheService.class);
        start(other, "LOAD_CACHE", "FILENAME", "saved_index.dat");
        runStartedServices();
        // The item is read only after the loaded file is made current in the other service.
        other.setCurrentFile("saved_index.dat");
        assertTrue(other.isReady("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.READY, other.getItem("http://host/a.mp3").state);
    }

    @Test
    public void itemsKeptBeforeAnIndexIsChosenGoIntoIt() throws Exception {
        service.setItemPinned("http://host/c.mp3", true);
        service.setCurrentFile("first_index.dat");
        runStartedServices();                                   // no such file to load
        assertTrue(service.hasItem("http://host/c.mp3"));
    }

    @Test
    public void mergeCacheFileTakesInAScreensIndexAndDeletesIt() throws Exception {
        // A screen's map is written into a file named like a screen's index, holding one pinned
        // item.
        AudioCacheMap screens = new AudioCacheMap(10, null);
        screens.setItemPinned("http://host/b.mp3", true);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio456701_cache.dat", 0))) {
            screens.write(out);
        }
        service.setCurrentFile("merged_index.dat");
        service.mergeCacheFile("Audio456701_cache.dat");
        runStartedServices();

        assertEquals("Audio456701_cache.dat", await("LOADED", null).getStringExtra(X + "extra.FILENAME"));
        assertTrue(service.isReady("http://host/b.mp3"));
        // The file may be removed after LOADED is sent, so the test polls for up to 500 rounds of
        // 10 ms.
        for (int i = 0; i < 500 && app.getFileStreamPath("Audio456701_cache.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("Audio456701_cache.dat").exists());
        // The file is now gone, so a second merge starts no service.
        service.mergeCacheFile("Audio456701_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDamagedIndexIsAnError() throws Exception {
        try (FileOutputStream out = app.openFileOutput("damaged.dat", 0)) {
            // These bytes are not a readable index, so LOAD_CACHE ends in an ERROR broadcast.
            out.write(new byte[] {0, 0, 0, 5, 0});
        }
        start(service, "LOAD_CACHE", "FILENAME", "damaged.dat");
        runStartedServices();

        assertEquals("", await("ERROR", null).getStringExtra(X + "extra.FILE"));
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedThere() throws Exception {
        // The download is queued while first.dat is current and runs after second.dat is current.
        // It is recorded in first.dat's registered cache and that file is written, while the
        // current index does not hold it.
        service.setCurrentFile("first.dat");
        start(service, "DOWNLOAD", "FROM_URI", url("/song.mp3"));
        service.setCurrentFile("second.dat");
        runStartedServices();

        await("DOWNLOADED", null);
        assertTrue(AudioCacheService.getRegisteredCache("first.dat").isReady(url("/song.mp3")));
        assertTrue(app.getFileStreamPath("first.dat").exists());
        assertFalse(service.isReady(url("/song.mp3")));
    }

    @Test
    public void aFailedDownloadForAnotherIndexEndsTheNotification() throws Exception {
        service.setCurrentFile("first.dat");
        start(service, "DOWNLOAD", "FROM_URI", url("/missing.mp3"));
        service.setCurrentFile("second.dat");
        // No broadcast marks the end here, so the test polls the foreground state, running
        // recorded starts for up to 500 rounds.
        for (int i = 0; i < 500 && !shadowOf(service).isForegroundStopped(); i++) {
            runStartedServices();
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
