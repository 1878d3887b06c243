package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the playback settings from the app's default preferences.
 */
public final class PodcastPreferences {

    /** Key of the player type, a {@link PlayerType} name. */
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** @return The player type the settings name, STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        return name == null ? PlayerType.STREAM : PlayerType.valueOf(name);
    }
}
