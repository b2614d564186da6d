/*
 * Watches the host activity of an insufficient-storage dialog. When that activity resumes, it
 * rechecks free space at the dialog's path and, if there is enough, dismisses the dialog and
 * unregisters itself. When the activity is destroyed, it unregisters without dismissing the
 * dialog.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

class StorageLifecycleCallback extends ActivityLifecycleAdapter {
    final InsufficientStorageDialog dialog;

    StorageLifecycleCallback(InsufficientStorageDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The identity check against dialog.activity makes events from other activities no-ops.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        // If activity is destroyed, it should unregister lifecycle callback, too.
        if (dialog.activity == activity) {
            dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // Check the storage again when the host activity resumes.
        if (dialog.activity == activity && dialog.storageChecker.hasEnoughSpace(dialog.path)) {
            dialog.dismiss();
            dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
