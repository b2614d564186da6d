/*
 * Starts activities without letting a missing handler crash the caller; the failure is logged as a
 * warning and the call returns normally.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public final class ActivityStarter {
    private ActivityStarter() {
    }

    /**
     * Starts the activity; an intent nothing can handle is only logged.
     */
    public static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("No activity for %s", intent);
        }
    }
}
