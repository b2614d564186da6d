/*
 * Receives the face-verification outcome started by startPay and closes the progress dialog first.
 * For ret 184 it only toasts the protect info. Any other ret queries FVStatusProvider for the
 * matching popup, and FvPayResultCallback then shows that popup. The fields carry the controller
 * context needed for that re-entry.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FvNarrative;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;

class FvPayCallback implements FaceVerifyCallback {
    final FvDialogController owner;
    final Dialog dialog;
    final DialogInterface dialogInterface;
    final Activity activity;
    final FvNarrative narrative;
    final ResultCallback callback;

    FvPayCallback(FvDialogController owner,
                  Dialog progressDialog,
                  DialogInterface dialogInterface,
                  Activity activity,
                  FvNarrative narrative,
                  ResultCallback<Void> callback) {
        this.owner = owner;
        this.dialog = progressDialog;
        this.dialogInterface = dialogInterface;
        this.activity = activity;
        this.narrative = narrative;
        this.callback = callback;
    }

    @Override
    public void onVerifyResult(int ret, String protectInfo, String errMsg) {
        dialog.dismiss();

        // Ret 184 ends the flow with no popup and no callback.
        if (ret == 184) {
            Toaster.show(protectInfo);
        } else {
            FVStatusProvider.query(dialogInterface,
                    getKey(ret).name(),
                    FVStatusProvider.Type.pay.type,
                    new FvPayResultCallback(this, ret));
        }
    }

    /**
     * Ret 200 maps to success and 201 to limit; any other code, e.g. 500, maps to fail.
     */
    private FVStatusProvider.Key getKey(int ret) {
        switch (ret) {
            case 200:
                return FVStatusProvider.Key.success;
            case 201:
                return FVStatusProvider.Key.limit;
            default:
                return FVStatusProvider.Key.fail;
        }
    }
}
