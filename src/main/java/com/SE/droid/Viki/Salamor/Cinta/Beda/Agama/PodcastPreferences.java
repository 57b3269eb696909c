package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.content.Context;

/**
 * Playback preferences of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app offers no other player, so every screen streams.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
