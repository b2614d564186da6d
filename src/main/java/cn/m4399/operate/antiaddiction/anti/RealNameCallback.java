/*
 * Handles the result of loading the minor prompt that RealNameAuth requested before submitting an
 * under-18 identity. When the prompt loads, it shows a confirm dialog built from the prompt's
 * title, message and button texts and hides the input dialog behind it. The positive button gets a
 * ConfirmListener that holds this callback and the retained name, number and dialogs. Cancelling
 * brings the input dialog back. When the prompt fails to load, it submits the identity directly
 * through verifyRealName with no extra dialog to dismiss.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.PromptData;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

class RealNameCallback implements ResultCallback<PromptData> {
    /**
     * These package-visible fields keep verifyRealName's arguments so that either branch can
     * continue the same verification.
     */
    final Activity activity;
    final String realName;
    final String idNumber;
    final InfoDialog infoDialog;
    final ResultCallback callback;

    RealNameCallback(Activity activity, String realName, String idNumber, InfoDialog infoDialog, ResultCallback callback) {
        this.activity = activity;
        this.realName = realName;
        this.idNumber = idNumber;
        this.infoDialog = infoDialog;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<PromptData> result) {
        if (result.success()) {
            PromptData data = result.data();

            RealNameConfirmDialog dialog = new RealNameConfirmDialog(
                    activity,
                    new AbsDialog.DialogBuilder()
                            .setPositiveButton(data.confirmButton().text(), new ConfirmListener(this))
                            .setNegativeButton(data.cancelButton().text(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel rather than dismiss is used so that the cancel
                                    // listener below runs and brings the input dialog back.
                                    dialog.cancel();
                                }
                            }),
                    data.title(),
                    data.message()
            );
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    infoDialog.show();
                }
            });
            dialog.show();
            // hide keeps the input dialog intact, so the later show call restores it with the
            // entered values.
            infoDialog.hide();
        } else {
            // The minor prompt was already turned off before loading, so this call goes straight
            // to the network request.
            RealNameAuth.verifyRealName(activity, realName, idNumber, infoDialog, null, callback);
        }
    }
}
