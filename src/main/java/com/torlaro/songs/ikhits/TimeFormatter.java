package com.torlaro.songs.ikhits;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    // Milliseconds as "m:ss", for example 75000 gives "1:15"; negative times give "0:00"
    public static String formatTime(int ms) {
        int seconds = ms > 0 ? ms / 1000 : 0;
        // Minutes are not wrapped into hours, so 3725000 ms gives "62:05". Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
