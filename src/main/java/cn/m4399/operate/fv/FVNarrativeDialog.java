/*
 * Shows an FvNarrative as an ActionDialog with the default layout, a fixed width, an HTML message
 * and two buttons whose listeners the caller supplies. Neither the back key nor an outside tap
 * closes it, so only the buttons do.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * A narrative's title, message and two buttons, in the SDK's plain confirm layout.
 */
public class FVNarrativeDialog extends ActionDialog {

    public FVNarrativeDialog(Activity activity, FvNarrative narrative,
                             DialogInterface.OnClickListener positiveListener,
                             DialogInterface.OnClickListener negativeListener) {
        super(activity, new AbsDialog.DialogBuilder()
                .width(ResUtils.dimenId("m4399_dialog_width_304"))
                .cancelable(false)
                .setTitle(narrative.title)
                .message(Html.fromHtml(narrative.message))
                .setPositiveButton(narrative.positiveAction.text, positiveListener)
                .setNegativeButton(narrative.negativeAction.text, negativeListener));
    }

    @Override
    protected void initView() {
        setCanceledOnTouchOutside(false);
    }
}
