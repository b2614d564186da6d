/*
 * Shows the exclusive agent's page in an HtmlDialog over the given activity and resumes the login
 * only when that dialog goes away.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * The exclusive agent's step in the login (独代环节): its page, which the player reads and closes
 * before the login goes on.
 */
class ExclusiveFlow {

    static void start(Activity activity, final ResultCallback<Void> task) {
        // The page address comes from the tracked config's exclusive section, so that config must
        // be loaded before this step runs.
        HtmlDialog dialog = new HtmlDialog(activity, ActivityTracker.getInstance().config().exclusive.dialogUrl,
                HtmlDialog.NAVIGATION_PAGE_TITLE, new AbsDialog.DialogBuilder());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, however the dialog is closed, reports success, so the login
                // always goes on after the page.
                task.onResult(AlResult.OK);
            }
        });
        dialog.show();
    }
}
