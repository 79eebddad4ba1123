package com.torlaro.songs.ikhits;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
public class ActivityTitles {
    // In the order of R.array.activity_000_classes
    private static final int[] TITLES = { R.string.Audio573050_activity_title };

    // The title of the screen at index; the app name for -1 or an unknown index
    public static String getTitle(Context context, int index) {
        // Both -1 and any index past the array fall to the app name, so callers need no check of
        // their own.
        if (index >= 0 && index < TITLES.length) {
            return context.getString(TITLES[index]);
        }
        return context.getString(R.string.app_name);
    }
}
