/*
 * Dismisses the insufficient-storage dialog on click and unregisters the lifecycle callback
 * registered with it, so a manual close also stops the storage recheck on resume.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

class CloseClickListener implements View.OnClickListener {
    final InsufficientStorageDialog dialog;
    final ActivityLifecycleAdapter callback;

    CloseClickListener(InsufficientStorageDialog dialog, ActivityLifecycleAdapter callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(callback);
    }
}
