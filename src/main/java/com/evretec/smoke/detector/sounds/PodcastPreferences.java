package com.evretec.smoke.detector.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's stored playback choices, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "com.evretec.smoke.detector.sounds.PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none (or an unknown name) is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
