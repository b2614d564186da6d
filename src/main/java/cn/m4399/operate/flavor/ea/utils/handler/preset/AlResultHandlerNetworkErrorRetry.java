/*
 * A chain step that stops network-error results behind a retry dialog and passes every other
 * result onward. A repeat network error while the dialog is already showing only raises a toast,
 * so the dialog is never shown twice. Any result that is not a network error, success or other
 * failure, closes the dialog and continues to next.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ResultDispatcher;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;

public class AlResultHandlerNetworkErrorRetry<T> extends NetworkErrorDialog implements ResultHandler<T> {
    public AlResultHandlerNetworkErrorRetry(Activity activity, final RetryCallback callback) {
        super(activity, new AbsDialog.DialogBuilder().setPositiveButton(ResUtils.stringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onRetry();
            }
        }));
    }

    @Override
    public void handle(AlResult<T> result, ResultDispatcher<T> next) {
        if (result.isNetworkError()) {
            if (isShowing()) {
                // Repeated network failures during a retry land here, giving feedback without
                // reopening the dialog.
                Toaster.show(ResUtils.stringId("m4399_ope_network_error"));
            } else {
                show();
            }
        } else {
            if (isShowing()) {
                dismiss();
            }

            next.dispatch(result);
        }
    }
}
