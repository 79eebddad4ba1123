package com.torlaro.songs.ikhits;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public final class PodcastPreferences {
    /**
     * No instances; callers use the static accessor only.
     */
    private PodcastPreferences() {
    }

    // STREAM is the only player there is
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
