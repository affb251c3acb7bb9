/*
 * Reads the player type stored under PLAYER_TYPE in the default preferences, or STREAM when
 * nothing is stored.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(final Context context) {
        // valueOf throws on a stored name that matches no constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
