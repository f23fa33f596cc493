/*
 * Holds one parsed status in immutable fields. The counts, the bitrate and online are
 * package-visible ints, while the name is read through getName.
 */
package com.velvinia.instrumentalmusic;

/**
 * A Shoutcast server's status as its status page (7.html) gives it: whether the stream is up, the
 * listener counts, the bitrate and the name of what is playing. empty() stands for no status.
 */
final class ShoutcastInfo {
    /**
     * One shared instance in which every number, online included, is zero. empty() always returns
     * this same object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String name;

    ShoutcastInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String name) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }
}
