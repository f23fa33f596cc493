/*
 * Holds a list of tracks with a current index and moves through it in list order or in a shuffled
 * play order, obeying the repeat mode. The builder collects tracks from string arrays, fetching
 * and expanding M3U entries, and the private constructor fixes them. The expander is a builder
 * whose work another thread can cancel. The loader writes a playlist to a JSON file in app storage
 * and reads it back, restoring metadata, tracks and the current index but not the shuffle order or
 * playback state.
 */
package com.velvinia.instrumentalmusic;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with the current one, the shuffle and repeat modes, and the metadata a
 * playlist file keeps. Built by {@link Builder} from a screen's string arrays, expanded by
 * {@link PlaylistExpander}, saved and read back by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Every playlist's shuffle draws from this one generator, which reset replaces.
     */
    private static Random random = new Random();

    public String id;
    public String storageKey;
    public String title;
    public String description;
    public String genre;
    public String author;
    public String imageUrl;
    /** Asset tracks are found under this folder of the assets when it is set. */
    public String folder;
    public Source source;
    public int version;
    public int trackCount;
    public String theme;
    public String foreground;
    public String background;
    public String accent;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * This is read for the row marks and never saved, so a read playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * No method adds or removes tracks after construction, so indexes stay valid for the
     * playlist's life.
     */
    private final List<AudioItem> items;
    /** The play order while shuffled: order[n] is the index of the n-th track to play. */
    private final int[] order;
    /**
     * Stays false until the first shuffle; playPosition shuffles lazily on it, and later moves
     * keep that order until shuffle runs again.
     */
    private boolean shuffled;
    /**
     * Starts at -1 for an empty list and 0 otherwise; setCurrentIndex stores any value unchecked.
     */
    private int currentIndex;

    private Playlist(Builder builder) {
        id = builder.playlistId;
        storageKey = builder.storageKey;
        title = builder.title;
        description = builder.description;
        genre = builder.genre;
        author = builder.author;
        imageUrl = builder.imageUrl;
        folder = builder.folder;
        source = builder.source;
        version = builder.version;
        trackCount = builder.trackCount;
        theme = builder.theme;
        foreground = builder.foreground;
        background = builder.background;
        accent = builder.accent;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // The list is copied, so tracks the builder gains later do not reach this playlist.
        items = new ArrayList<AudioItem>(builder.items);
        order = new int[items.size()];
        // The order starts as the identity, 0 to n-1, until a shuffle.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Starts a new random sequence for the shuffles that follow. */
    public static void reset() {
        random = new Random();
    }

    /** True when any entry of the screen's arrays is of a kind that must be expanded. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // Only entries present in both arrays are looked at; extra entries of the longer array are
        // ignored.
        for (int i = 0; (i < files.length) && (i < types.length); i++) {
            if (AudioItem.Type.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        // An index out of range, -1 included, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With no range check, an index outside the list makes currentItem null and isCurrentIndex
        // false.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Comparison is by identity, not equals, so two items with the same URI are told
            // apart.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // When several tracks share a URI, the first one wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: same id and storage key, whichever instance holds it. */
    public boolean sameAs(Playlist other) {
        // Two null ids, or two null keys, count as equal.
        return (other != null) && equal(id, other.id) && equal(storageKey, other.storageKey);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Example: with 4 tracks and current 2, rest is [0, 1, 3], shuffled perhaps to [3, 0, 1],
        // giving order [2, 3, 0, 1].
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < order.length; i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int position = 0;
        // With no valid current track the whole list is shuffled and nothing is placed first.
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (Integer index : rest) {
            order[position++] = index;
        }
        shuffled = true;
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK stays on it; past the
     * last track the list starts again, except at a track's end with repeat OFF, which returns
     * false and keeps the current index.
     */
    public boolean advance(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        boolean trackEnded = advanceType == AdvanceType.AUTOMATIC;
        // Only an automatic advance repeats one track; a manual next still moves on under
        // ONE_TRACK.
        if (trackEnded && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: sequential, 3 tracks, current 2 gives position 3, past the end. An automatic
        // advance with repeat OFF returns false, while a manual one goes to 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // ONE_TRACK reaches here only for a manual advance or an invalid current index, and
            // then wraps like ALL_TRACKS.
            if (trackEnded && (repeatMode != RepeatMode.ALL_TRACKS) && (repeatMode != RepeatMode.ONE_TRACK)) {
                return false;
            }
            position = 0;
        }
        // Shuffled example: with order [2, 0, 1], current 1 sits at position 2. The next position,
        // 3, wraps to 0, so track 2 plays.
        currentIndex = playOrder(position);
        return true;
    }

    /** Moves to the previous track of the play order; from the first it goes to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track (-1) the position is -2, which wraps to the last place.
        int position = playPosition() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = playOrder(position);
        return true;
    }

    /** The current track's place in the play order; a list switched to SHUFFLE is shuffled first. */
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (!shuffled) {
            shuffle();
        }
        // A linear search of the order; it gives -1 when the current index is not in it, so
        // advance then starts from place 0.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    private int playOrder(int position) {
        // Sequential play uses the position itself as the track index.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /** Builds a playlist from a screen's string arrays: files, titles, descriptions, track types. */
    public static class Builder {
        public String playlistId;
        public String storageKey;
        public String title;
        public String description;
        public String genre;
        public String author;
        public String imageUrl;
        public String folder;
        public Source source;
        public int version;
        public int trackCount;
        public String theme;
        public String foreground;
        public String background;
        public String accent;
        /**
         * New builders play in list order without repeat until told otherwise.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Package-visible so the loader can add saved tracks directly, without going through
         * addTrack.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Once set it stays set, so one unreadable M3U entry makes the whole build null even
         * though readable entries were added.
         */
        private boolean failed;

        public Builder(Context context) {
        }

        public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track for each file. An expandable entry (an M3U file on a server) is replaced
         * by the tracks it lists; when it cannot be read, build returns null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The files array sets the track count. Missing titles and descriptions become empty,
            // but trackTypes needs an entry for every file.
            for (int i = 0; i < files.length; i++) {
                addTrack(files[i], (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "", AudioItem.Type.parse(trackTypes[i]));
            }
            return this;
        }

        void addTrack(String file, String title, String description, AudioItem.Type type) {
            if (!type.isExpandable()) {
                items.add(new AudioItem(file, title, description, type));
                return;
            }
            try {
                URL base = new URL(file);
                // This reads over the network and blocks, which Android does not allow on the main
                // thread.
                BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
                try {
                    String line;
                    String trackTitle = null;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // An #EXTINF line sets the title of the next entry to the text after
                            // its first comma, dropping the duration and attributes before it.
                            trackTitle = line.substring(line.indexOf(',') + 1).trim();
                        } else if ((line.length() > 0) && !line.startsWith("#")) {
                            // A relative entry is resolved against the M3U file's own URL, and an
                            // absolute one is kept. A malformed entry throws
                            // MalformedURLException, an IOException, which fails the build.
                            String uri = new URL(base, line).toString();
                            // Without an #EXTINF the URI also serves as the title. Every entry
                            // gets the M3U line's description and type URL.
                            items.add(new AudioItem(uri, (trackTitle != null) ? trackTitle : uri, description,
                                    AudioItem.Type.URL));
                            // A title applies to one entry only.
                            trackTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Tracks added before the error stay in the list, but the failed flag makes build
                // return null.
                e.printStackTrace();
                failed = true;
            }
        }

        /** Null when an expandable entry could not be read. */
        public Playlist build() {
            return failed ? null : new Playlist(this);
        }
    }

    /**
     * A builder that the PlaylistManager runs on its worker thread and may cancel from the main
     * thread. Entries added after the cancel are skipped.
     */
    public static class PlaylistExpander extends Builder {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile because cancel is called on the main thread while the worker reads the state
         * between entries.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String playlistId, String title) {
            // Builder's constructor keeps nothing of the context, so null is passed.
            super(null);
            this.playlistId = playlistId;
            this.title = title;
        }

        @Override
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the start stays CANCELLED, so no entry is added.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            super.addTracks(files, titles, descriptions, trackTypes);
            // A cancel during the run stays CANCELLED instead of being turned into DONE.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        @Override
        void addTrack(String file, String title, String description, AudioItem.Type type) {
            // The check runs per entry: an M3U fetch already under way finishes, and the entries
            // after it are skipped.
            if (!isCancelled()) {
                super.addTrack(file, title, description, type);
            }
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, and reads one back: open reads the file and its
     * timestamp (the time it was saved), read then makes the playlist. A file that is no JSON
     * playlist leaves the loader failed. Setting state to CANCELLED stops it between the steps.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while open or read runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save, or by read.
         */
        private Playlist playlist;
        /**
         * Filled by open; read does nothing without it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return (state == LoaderState.LOADING) || (state == LoaderState.SAVING);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void open(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The loop also ends when read returns -1 at the end of the file. A cancel stops
                // it between chunks, and the partial text is dropped below.
                while (((count = in.read(buffer)) > 0) && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the encoding that save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when timestamp is missing, so such a file fails just like one
                // that is not JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist of the opened file; null unless open succeeded. */
        public Playlist read(Context context) throws IOException {
            // Without a successful open first, json is null and nothing is read.
            if ((json == null) || isCancelled() || hasFailed()) {
                return null;
            }
            try {
                Builder builder = new Builder(context);
                // A null fallback gives null for keys that save left out, because put with a null
                // value stores nothing.
                builder.playlistId = json.optString("id", null);
                builder.storageKey = json.optString("storageKey", null);
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.genre = json.optString("genre", null);
                builder.author = json.optString("author", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.folder = json.optString("folder", null);
                // An unknown name makes valueOf throw IllegalArgumentException, which is caught
                // below as a failure.
                builder.source = json.has("source") ? Source.valueOf(json.getString("source")) : null;
                builder.version = json.optInt("version");
                builder.trackCount = json.optInt("trackCount");
                builder.theme = json.optString("theme", null);
                builder.foreground = json.optString("foreground", null);
                builder.background = json.optString("background", null);
                builder.accent = json.optString("accent", null);
                // shuffleMode, repeatMode and tracks are required; getString and getJSONArray
                // throw when they are absent.
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs uri and type; the other fields may be missing.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                // Never null here, because failed is set only by addTrack, which this path does
                // not call; saved tracks are not fetched again.
                playlist = builder.build();
                // A saved index outside the tracks is ignored and the constructor's value stays;
                // for example, currentIndex 5 with 3 tracks leaves 0.
                if (playlist.isValidIndex(json.optInt("currentIndex", -1))) {
                    playlist.currentIndex = json.getInt("currentIndex");
                }
                state = LoaderState.DONE;
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                // The cause carries the JSON or enum error to the caller.
                throw new IOException(e);
            }
        }

        /**
         * This needs the constructor that takes a playlist.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            String text;
            try {
                JSONObject out = new JSONObject();
                // The save time is stored both in the file and in this loader.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("storageKey", playlist.storageKey);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("genre", playlist.genre);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("folder", playlist.folder);
                // A null source leaves the key out, and read turns that back into null.
                out.put("source", (playlist.source == null) ? null : playlist.source.name());
                out.put("version", playlist.version);
                out.put("trackCount", playlist.trackCount);
                out.put("theme", playlist.theme);
                out.put("foreground", playlist.foreground);
                out.put("background", playlist.background);
                out.put("accent", playlist.accent);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // Only the index is kept, not the shuffle order, so a restored shuffled playlist
                // draws a new order at its first move.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // The whole text is built before the file is opened, so a JSON failure leaves the
                // existing file as it was; openFileOutput in private mode replaces its content.
                text = out.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // Written as UTF-8, the encoding that open decodes.
                file.write(text.getBytes("UTF-8"));
            } finally {
                file.close();
            }
            state = LoaderState.DONE;
        }
    }
}
