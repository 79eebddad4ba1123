// Stand-in for the support library's ContextCompat (not in support-v4 r7): only the members the
// app calls, handing the work to the framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    // Services started this way must call startForeground soon; before API 26 a plain start.
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike the library's.
        return context.checkSelfPermission(permission);
    }
}
