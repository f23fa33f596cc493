/*
 * Exercises Playlist's navigation and loading rules under Robolectric. A helper builds lists of
 * asset tracks with chosen repeat and shuffle modes, and the tests drive advance, previous and
 * setCurrentIndex to check where the index lands and whether a move is reported. Other tests write
 * JSON into the app's private files and feed it to PlaylistLoader to reach its missing, failed,
 * error and cancelled outcomes. A local HTTP server serves an M3U list so that an expandable entry
 * is replaced by the tracks it names.
 */
package com.velvinia.instrumentalmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application, whose private file area is used by write and the loaders and
     * whose resources isExpandable reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a list of asset tracks named track0.ogg upwards, with one array passed as uri, title
     * and description, and a Builder given null; with 0 tracks every array is empty.
     */
    private static Playlist playlist(int tracks, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".ogg";
            types[i] = "asset";
        }
        Playlist.Builder builder = new Playlist.Builder(null).addTracks(files, files, files, types);
        // The modes are set as fields after addTracks and before build.
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    @Test
    public void repeatRulesAtTheEndOfTheList() {
        // With repeat OFF, an automatic advance from the last of three tracks returns false and
        // leaves the index at 2, while a manual one wraps to 0.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        // ALL_TRACKS wraps on an automatic advance too, and previous from index 0 wraps back to
        // the last index, 2.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void repeatOneStaysOnTheTrackUntilMovedByHand() {
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK reports an automatic advance as done but keeps index 1; only a manual advance
        // moves on to 2.
        assertTrue(one.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        // An empty list has nowhere to go, so even a manual advance returns false.
        assertFalse(playlist(0, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL)
                .advance(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        // a list switched to SHUFFLE, as the screens do with a loaded list, without shuffle()
        Playlist shuffled = playlist(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Starting at 4 of 6, each automatic advance must land on an index not yet in the set; the
        // loop ends when advance returns false, and a size of 6 shows every track was reached once
        // before play stopped.
        shuffled.setCurrentIndex(4);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        played.add(shuffled.getCurrentIndex());
        while (shuffled.advance(Playlist.AdvanceType.AUTOMATIC)) {
            assertTrue(played.add(shuffled.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        // Item 0 still holds track0.ogg, so shuffling changed only the order of play, not the
        // stored items.
        assertEquals("track0.ogg", shuffled.getItem(0).uri);
    }

    @Test
    public void loaderErrorPaths() throws Exception {
        // A file that was never written makes open throw FileNotFoundException instead of
        // recording a failure.
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.open(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        // Text that isn't JSON doesn't throw from open; the loader records the failure and read
        // returns null.
        write("bad.json", "not json");
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.open(app, "bad.json");
        assertTrue(bad.hasFailed());
        assertNull(bad.read(app));

        // Valid JSON whose track type VINYL is unknown: open still reads the header, so timestamp
        // is 1, and the bad type only surfaces as an IOException from read, after which hasFailed
        // is true.
        write("badtrack.json", "{\"timestamp\":1,\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"tracks\":[{\"uri\":\"a.ogg\",\"type\":\"VINYL\"}]}");
        Playlist.PlaylistLoader badTrack = new Playlist.PlaylistLoader();
        badTrack.open(app, "badtrack.json");
        assertEquals(1L, badTrack.timestamp);
        try {
            badTrack.read(app);
            fail();
        } catch (IOException expected) {
            assertTrue(badTrack.hasFailed());
        }

        // A two-track list is saved to a valid file; a loader already set to CANCELLED before open
        // returns null from read anyway.
        new Playlist.PlaylistLoader(playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL))
                .save(app, "good.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.open(app, "good.json");
        assertNull(cancelled.read(app));
    }

    /**
     * Writes the UTF-8 bytes of text into the app's private files under name, in mode 0
     * (MODE_PRIVATE), where the loaders open it.
     */
    private void write(String name, String text) throws IOException {
        FileOutputStream out = app.openFileOutput(name, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandableEntryIsReplacedByTheTracksOfItsM3u() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The list has a relative entry with an EXTINF title and, after a blank line, an
                // absolute URL; the test expects the relative one resolved against the list's URL
                // and the blank line skipped.
                byte[] body = "#EXTM3U\n#EXTINF:3,First\naudio/one.ogg\n\nhttp://127.0.0.1:1/two.ogg\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            // An asset and the M3U link become three items: a.ogg, then the two entries of the
            // list. Item 1 gets base + /audio/one.ogg and the title First from EXTINF; item 2,
            // with no EXTINF, keeps the link's description and counts as downloadable.
            Playlist expanded = expander.addTracks(new String[] {"a.ogg", base + "/list.m3u"},
                    new String[] {"A", "List"}, new String[] {"", "From the server"},
                    new String[] {"asset", "M3U"}).build();
            assertEquals(3, expanded.size());
            assertEquals(base + "/audio/one.ogg", expanded.getUri(1));
            assertEquals("First", expanded.getItem(1).title);
            assertEquals("From the server", expanded.getItem(2).description);
            assertTrue(expanded.getItem(2).isDownloadable());

            // A list path the server doesn't know, with the type written in lower case, makes
            // build return null rather than a shorter list.
            Playlist.Builder missing = new Playlist.Builder(null).addTracks(new String[] {base + "/none.m3u"},
                    new String[] {"None"}, new String[] {""}, new String[] {"m3u"});
            assertNull(missing.build());
        } finally {
            // Stopping with delay 0 frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void cancelledExpanderAddsNothing() {
        // Cancelling before addTracks makes the expander add not even a plain asset, so build
        // gives an empty list, not null.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        Playlist built = expander.addTracks(new String[] {"a.ogg"}, new String[] {"A"}, new String[] {""},
                new String[] {"asset"}).build();
        assertTrue(expander.isCancelled());
        assertEquals(0, built.size());
    }

    @Test
    public void onlyArraysWithAnM3uEntryAreExpandable() {
        // isExpandable reads the type and file arrays from resources; Audio456706's arrays count
        // as expandable, Audio456701's don't.
        assertTrue(Playlist.isExpandable(app, R.array.Audio456706_track_types, R.array.Audio456706_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio456701_track_types, R.array.Audio456701_track_files));
    }
}
