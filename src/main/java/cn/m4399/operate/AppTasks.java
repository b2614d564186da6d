/*
 * Finishes every task the activity manager lists for this app, using the app context.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import cn.m4399.operate.support.AppContext;

/**
 * The app's own tasks in the system's recent list.
 */
class AppTasks {
    /**
     * Finishes every task of the app and removes it from the recent list (Lollipop and up).
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void finishAll() {
        ActivityManager am = (ActivityManager) AppContext.context().getSystemService(Context.ACTIVITY_SERVICE);
        // Without the activity service nothing is finished.
        if (am == null) {
            return;
        }
        // Each task is finished and also taken out of the recent-apps list.
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            task.finishAndRemoveTask();
        }
    }
}
