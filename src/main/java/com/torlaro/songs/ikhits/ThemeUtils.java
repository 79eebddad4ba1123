package com.torlaro.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from themes.
 */
public class ThemeUtils {

    // The color the context's theme gives the attribute; 0 when absent
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // The value is read before recycle, since the array can't be used afterwards.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // The resource id the context's theme gives the attribute; 0 when absent
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    // The primary text color of the theme themeResId laid over the context's theme, so the
    // attributes its color list names are read from that theme too
    public static int getThemeTextColor(Context context, int themeResId) {
        TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // Controls that are on: the text color, fully opaque
    public static int toActiveColor(int textColor) {
        // Sets the alpha byte to FF and keeps the RGB. For example 0x8A000000 gives 0xFF000000.
        return textColor | 0xFF000000;
    }

    // Controls that are off: the active color at half alpha, so they show dimmer than the active
    // ones over the same background. The text color gives no more than the active color already
    // took from it.
    public static int toInactiveColor(int textColor, int activeColor) {
        // For example an active 0xFF202020 gives 0x80202020.
        return (activeColor & 0x00FFFFFF) | 0x80000000;
    }
}
