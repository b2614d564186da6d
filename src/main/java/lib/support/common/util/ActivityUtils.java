/*
 * A null activity gives false rather than an exception, and isTaskRoot is false for any activity
 * started on top of the task's first one.
 */
package lib.support.common.util;

import android.app.Activity;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * The app's root activity: when it stops the app has gone to the background, when it is
     * destroyed the app exits.
     */
    public static boolean isTargetActivity(Activity activity) {
        return activity != null && activity.isTaskRoot();
    }
}
