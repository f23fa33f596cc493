/*
 * Reads which player the app uses from the default shared preferences, stored as a PlayerType
 * constant's name, and falls back to STREAM when none is stored.
 */
package com.velvinia.instrumentalmusic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, kept in the default shared preferences.
 */
public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored string that matches no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
