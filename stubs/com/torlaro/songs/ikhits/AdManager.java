// Stand-in for the ad service (not part of this project): it shows no ad, so the ad layout
// stays empty.
package com.torlaro.songs.ikhits;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    // Would place a content ad in adLayout; there is no ad service, so it is left empty.
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    // Would fetch fresh ads for the ads shown; there are none.
    public static void refresh() {
    }
}
