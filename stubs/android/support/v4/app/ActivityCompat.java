// Stand-in for the support library's ActivityCompat (support-v4 r7 has an ActivityCompat without
// runtime permissions; this source copy comes first at compile time and on the classpath): only
// the members the app calls, handing the work to the Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    // The answer comes back through the activity's onRequestPermissionsResult.
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No API level check, unlike the library.
        activity.requestPermissions(permissions, requestCode);
    }
}
