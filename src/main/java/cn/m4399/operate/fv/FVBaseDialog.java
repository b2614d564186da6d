/*
 * Builds a non-cancelable face-verification dialog from FvPopupData: title, HTML message and the
 * two buttons go into the ActionDialog builder, while the close icon, link text and service entry
 * are shown or hidden in initView depending on whether the popup data has them. The setters only
 * store listeners and return this for chaining; initView reads those listeners, so they take
 * effect only when set before the view is built, which means before show.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * A face-verification popup: its title, message and two buttons, with a close button (when the
 * popup has a close action), a link (when it has a link text) and a customer service entry (when
 * it has a service page). The three are given their listeners before the popup shows.
 */
public class FVBaseDialog extends ActionDialog {
    private final FvPopupData data;
    private View.OnClickListener closeListener;
    private View.OnClickListener linkListener;
    private View.OnClickListener serviceListener;

    public FVBaseDialog(Activity activity, FvPopupData data,
                        DialogInterface.OnClickListener positiveListener,
                        DialogInterface.OnClickListener negativeListener) {
        super(activity, new AbsDialog.DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_fv_dialog"))
                .width(ResUtils.dimenId("m4399_dialog_width_304"))
                .cancelable(false)
                .setTitle(data.title)
                .message(Html.fromHtml(data.message))
                .setPositiveButton(data.positiveAction.text, positiveListener)
                .setNegativeButton(data.negativeAction.text, negativeListener));
        this.data = data;
    }

    public FVBaseDialog setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    public FVBaseDialog setLinkListener(View.OnClickListener listener) {
        linkListener = listener;
        return this;
    }

    public FVBaseDialog setServiceListener(View.OnClickListener listener) {
        serviceListener = listener;
        return this;
    }

    @Override
    protected void initView() {
        // With cancelable(false) and no cancel on an outside tap, the player must use one of the
        // buttons or entries.
        setCanceledOnTouchOutside(false);
        // The link text is set even when it is empty; bindEntry below hides the view in that case.
        setText(ResUtils.id("m4399_ope_id_tv_link"), Html.fromHtml(data.linkAction.text));
        // Close shows when closeAction.type is non-empty, the link when its text is non-empty, the
        // service entry when its url is non-empty.
        bindEntry(ResUtils.id("m4399_ope_id_iv_close"), !TextUtils.isEmpty(data.closeAction.type), closeListener);
        bindEntry(ResUtils.id("m4399_ope_id_tv_link"), !TextUtils.isEmpty(data.linkAction.text), linkListener);
        bindEntry(ResUtils.id("m4399_ope_id_tv_service"), !TextUtils.isEmpty(data.service.url), serviceListener);
    }

    /**
     * Sets visibility and listener for one view; the listener is attached even when the view is
     * hidden.
     */
    private void bindEntry(int id, boolean shown, View.OnClickListener listener) {
        setViewVisible(id, shown);
        setClickListener(id, listener);
    }
}
