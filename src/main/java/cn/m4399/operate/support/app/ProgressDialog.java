/*
 * A non-cancelable dialog with a spinner layout and a message. create builds it and shows it only
 * while the activity is alive, returning it either way so the caller can dismiss it later.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResUtils;

/**
 * A spinner with a message, shown while the SDK waits on the server.
 */
public class ProgressDialog extends AbsDialog {
    private final CharSequence message;

    public ProgressDialog(Activity activity, CharSequence message) {
        super(activity, new DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_support_dialog_progress"))
                .cancelable(false));
        this.message = message;
        setOwnerActivity(activity);
    }

    /**
     * Creates the dialog and shows it, when the activity is still alive.
     */
    public static ProgressDialog create(Activity activity, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(activity, message);
        if (ActivityUtils.isAlive(activity)) {
            dialog.show();
        }
        // Returned even when not shown, so callers need no null check.
        return dialog;
    }

    public static ProgressDialog create(Activity activity, int messageId) {
        return create(activity, activity.getText(messageId));
    }

    @Override
    protected void initView() {
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initData() {
        setText(ResUtils.id("m4399_id_tv_message"), message);
    }
}
