/*
 * A chain step that stops failed results behind a dialog offering a retry. On a failed result it
 * shows the dialog and does not call next. The retry button only runs the supplied RetryCallback.
 * On success it dismisses any open dialog and hands the result to the next dispatcher.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ResultDispatcher;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class AlResultHandlerFailureRetry<T> extends ConfirmDialog implements ResultHandler<T> {
    public AlResultHandlerFailureRetry(Activity activity, final RetryCallback callback) {
        // cancelable(false) stops back presses and outside touches from closing the dialog, so the
        // retry button or a later successful result is the way out.
        super(activity,
                new AbsDialog.DialogBuilder()
                        .width(ResUtils.dimenId("m4399_dialog_width_304"))
                        .setTitle(ResUtils.stringId("m4399_ea_al_result_handler_failure_dialog_title"))
                        .cancelable(false)
                        .setPositiveButton(ResUtils.stringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onRetry();
                            }
                        }),
                ResUtils.stringId("m4399_ea_al_result_handler_failure_dialog_message"));
    }

    @Override
    public void handle(AlResult<T> result, ResultDispatcher<T> next) {
        if (!result.success()) {
            // The failure ends here: next is never called, so handlers further down never see a
            // failed result.
            show();
        } else {
            if (isShowing()) {
                dismiss();
            }
            next.dispatch(result);
        }
    }
}
