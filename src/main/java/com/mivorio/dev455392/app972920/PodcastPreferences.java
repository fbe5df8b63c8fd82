package com.mivorio.dev455392.app972920;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's settings for remote tracks.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM until one is chosen. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
