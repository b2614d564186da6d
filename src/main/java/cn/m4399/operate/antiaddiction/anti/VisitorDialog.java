/*
 * Builds a CloseDialog from the caller's builder with the visitor data's title and html message.
 * The dialog cannot be dismissed by back or by touching outside it.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.text.Html;

import cn.m4399.operate.VisitorData;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The visitor's popup: the data's title and message with the builder's layout and buttons.
 */
class VisitorDialog extends CloseDialog {

    VisitorDialog(Activity activity, VisitorData data, AbsDialog.DialogBuilder builder) {
        // cancelable(false) is applied to the caller's builder itself, before the base dialog is
        // created from it.
        super(activity, builder.cancelable(false).setTitle(data.title).message(Html.fromHtml(data.message)));
    }

    @Override
    protected void bindContent() {
        setCanceledOnTouchOutside(false);
    }
}
