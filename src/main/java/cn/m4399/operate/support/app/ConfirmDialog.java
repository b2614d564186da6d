/*
 * An ActionDialog with nothing extra to set up. Its constructors only fill in a default width and,
 * in the two convenience forms, the message, before ActionDialog binds the builder's fields.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.support.ResUtils;

/**
 * Asks the player to confirm: a title, a message and the builder's buttons, in the SDK's plain
 * confirm layout unless the builder gives another.
 */
public class ConfirmDialog extends ActionDialog {

    public ConfirmDialog(Activity activity, DialogBuilder builder) {
        // A width of 0 counts as unset and gets the m4399_dialog_width_304 dimension.
        super(activity, builder.width != 0 ? builder
                : builder.width(ResUtils.dimenId("m4399_dialog_width_304")));
    }

    public ConfirmDialog(Activity activity, DialogBuilder builder, CharSequence message) {
        this(activity, builder.message(message));
    }

    public ConfirmDialog(Activity activity, DialogBuilder builder, int messageId) {
        this(activity, builder.message(messageId));
    }

    /**
     * Left empty because ActionDialog.initData fills in every view.
     */
    @Override
    protected void initView() {
    }
}
