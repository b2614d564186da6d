/*
 * Shows a title and a message as html in an AlignTextView-based layout, and hands any link the
 * player taps to JumpUrlHandler. Both text views report taps to this dialog's onResult, which
 * passes the link's url on together with the owner activity and the dialog itself.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

class RealNameConfirmDialog extends CloseDialog implements ResultCallback<String> {
    private final String title;
    private final String message;

    RealNameConfirmDialog(Activity activity, AbsDialog.DialogBuilder builder, String title, String message) {
        // The confirm layout is put on the caller's builder before the base dialog is built from
        // it.
        super(activity, builder.layout(ResUtils.layoutId("m4399_ope_atv_confirm_dialog")));
        // Needed so that getOwnerActivity() in onResult returns this activity when a link is
        // tapped.
        setOwnerActivity(activity);
        this.title = title;
        this.message = message;
    }

    @Override
    public void onResult(AlResult<String> result) {
        JumpUrlHandler.dispatchUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void bindContent() {
        AlignTextView titleTv = (AlignTextView) findViewById(ResUtils.id(""));
        AlignTextView messageTv = (AlignTextView) findViewById(ResUtils.id(""));
        // The title uses 4.5 dp of line spacing at 16 sp; the message below uses 2 dp at 14 sp.
        titleTv.setContent(title, ResUtils.colorId(""), 4.5F, 16);
        messageTv.setContent(message, ResUtils.colorId(""), 2F, 14);

        titleTv.setOnALabelClick(this);
        messageTv.setOnALabelClick(this);
    }
}
