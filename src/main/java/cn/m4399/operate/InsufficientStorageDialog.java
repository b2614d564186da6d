/*
 * Shows the insufficient-storage dialog and ties it to the host activity's lifecycle. initView
 * registers a StorageLifecycleCallback that rechecks storage on resume, and the close button gets
 * a listener that dismisses the dialog and unregisters that same callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class InsufficientStorageDialog extends ActionDialog {
    final StorageSpaceChecker storageChecker;
    final Activity activity;
    final String path;

    InsufficientStorageDialog(StorageSpaceChecker checker, Activity context, AbsDialog.DialogBuilder builder,
                              Activity activity, String path) {
        super(context, builder);

        this.storageChecker = checker;
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected void initView() {
        final StorageLifecycleCallback callback = new StorageLifecycleCallback(this);
        activity.getApplication().registerActivityLifecycleCallbacks(callback);

        setClickListener(ResUtils.id("m4399_ope_id_ib_close"), new CloseClickListener(this, callback));
    }
}
