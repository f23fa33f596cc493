/*
 * Names the one way the player gets its tracks.
 */
package com.velvinia.instrumentalmusic;

/**
 * How the player gets its tracks. STREAM plays them from where they are (assets or the network).
 */
public enum PlayerType {
    STREAM
}
