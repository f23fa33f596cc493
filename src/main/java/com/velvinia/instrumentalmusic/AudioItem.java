/*
 * Describes one playable track: its uri, its display text and its Type, which decides how the
 * player opens it. Two items are the same track when their type and uri agree, whatever their
 * titles. Items travel through parcels field by field, and applyMetadata overlays the tags read
 * from the file.
 */
package com.velvinia.instrumentalmusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so a screen can keep it in its saved state and hand it to
 * a service in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in a screen's track types array: "asset" (a file in the app's
     * assets), "url" (a file on a server, which may be downloaded), "live" (a live stream) and
     * "m3u" (an M3U playlist on a server that the expander replaces with the tracks it lists).
     */
    public enum Type {
        ASSET, URL, LIVE, M3U;

        public boolean isLive() {
            return this == LIVE;
        }

        public boolean isExpandable() {
            return this == M3U;
        }

        public static Type parse(String name) {
            // Trims and upper-cases in Locale.US, so " url " gives URL. An unknown name throws
            // IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no track: stands in where nothing is playing. */
    public static AudioItem empty() {
        // Its empty uri and ASSET type match no real track.
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasUrl() {
        // True for URL and LIVE but not for M3U, whose uri names a list rather than audio.
        return (type == Type.URL) || (type == Type.LIVE);
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /** Same track: same kind and same uri. */
    public boolean matches(AudioItem other) {
        // Compares only kind and uri, not titles or tags; this item's uri must not be null.
        return (other != null) && (type == other.type) && uri.equals(other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.matches(b);
    }

    /** Takes the file's metadata that it has in place of the item's own. */
    public void applyMetadata(TrackInfo info) {
        // A null field in info leaves the item's own value in place, so partial tags never erase
        // known text.
        if (info.title != null) {
            title = info.title;
        }
        if (info.artist != null) {
            artist = info.artist;
        }
        if (info.album != null) {
            album = info.album;
        }
        if (info.year != null) {
            year = info.year;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel: uri, title, description,
        // album, artist, year, then the type's name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type goes by name, so it must not be null here.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // The constructor got a null type; the real one is read last, matching writeToParcel.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
