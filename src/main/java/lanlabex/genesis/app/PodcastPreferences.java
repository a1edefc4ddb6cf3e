/*
 * Reads player settings from the app's default shared preferences.
 */
package lanlabex.genesis.app;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The "player_type" preference, STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // A stored name that is no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
