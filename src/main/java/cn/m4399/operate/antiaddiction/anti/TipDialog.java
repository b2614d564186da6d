/*
 * Builds a fixed-width dialog from a TipData whose message is rendered from html and which has a
 * single positive button. The button's label is data.button, or the SDK's confirm string when that
 * is null or empty. Pressing it reports AlResult.OK to the callback given at construction.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.TipData;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * A tip with one button; the button tells the callback (which goes on to the next popup).
 */
class TipDialog extends ActionDialog {

    TipDialog(Activity activity, TipData data, final ResultCallback<Void> callback) {
        super(activity, new AbsDialog.DialogBuilder()
                .width(ResUtils.dimenId("m4399_dialog_width_304"))
                .cancelable(false)
                .setTitle(data.title)
                .message(Html.fromHtml(data.message))
                .setPositiveButton(TextUtils.isEmpty(data.button) ? ResUtils.getString("m4399_action_confirm") : data.button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onResult(AlResult.OK);
                            }
                        }));
    }

    @Override
    protected void initView() {
        // With cancelable(false) on the builder, neither back nor a touch outside closes the tip,
        // so the button is the only way on.
        setCanceledOnTouchOutside(false);
    }
}
