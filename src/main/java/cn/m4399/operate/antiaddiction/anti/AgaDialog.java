/*
 * Builds the anti-addiction notice dialog in two ways: from the popup data of an anti-addiction
 * check, or from a payment stop, which passes its message and verify action. Both constructors use
 * the same layout and non-cancelable builder and store an optional link text with its listener.
 * bindContent, called when CloseDialog sets up its view, shows the link view only when there is
 * link text. ACTION_CLOSE can still close the dialog, as it can any CloseDialog.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.content.DialogInterface;
import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.AgaPopupData;
import cn.m4399.operate.recharge.order.post.AntiCheckData;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * An anti-addiction notice: a title, a message, a link to its rules (when there is one) and the
 * buttons; as the popup of the anti-addiction check, or as the pay server's stop of a player's
 * order, whose button starts the real-name check (AgaVerifier.verify).
 */
public class AgaDialog extends CloseDialog {
    private final CharSequence linkText;
    private final View.OnClickListener linkListener;

    /**
     * The message is parsed as HTML. The router link only appears when the data has a router with
     * a non-empty title.
     */
    AgaDialog(Activity activity, AgaPopupData data, View.OnClickListener routerListener,
              DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        super(activity, new AbsDialog.DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_anti_dialog"))
                .width(ResUtils.dimenId("m4399_ope_dialog_width_big"))
                .cancelable(false)
                .setTitle(data.title)
                .message(Html.fromHtml(data.message))
                .setPositiveButton(data.positiveText(), positiveListener)
                .setNegativeButton(data.negativeText(), negativeListener));
        this.linkText = data.router != null ? data.router.title : null;
        this.linkListener = routerListener;
    }

    /**
     * The pay server stopped the order: its message, the post on the rules (when the data has
     * one), and the button that starts the real-name check; the other button closes.
     */
    public AgaDialog(Activity activity, AntiCheckData data, String message, View.OnClickListener linkListener,
                     DialogInterface.OnClickListener verifyListener) {
        // The title and button labels come from resources, not from the data. The cancel button
        // gets no listener of its own.
        super(activity, new AbsDialog.DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_anti_dialog"))
                .width(ResUtils.dimenId("m4399_ope_dialog_width_big"))
                .cancelable(false)
                .setTitle(ResUtils.getString("m4399_ope_auth_real_name_title"))
                .message(message)
                .setPositiveButton(ResUtils.getString("m4399_ope_anti_verify"), verifyListener)
                .setNegativeButton(ResUtils.getString("m4399_action_cancel"), null));
        // The link label is a fixed resource string, but it is only set when the data carries a
        // URL. The click itself goes to the caller's linkListener.
        this.linkText = TextUtils.isEmpty(data.url) ? null : ResUtils.getString("m4399_ope_anti_rules");
        this.linkListener = linkListener;
    }

    @Override
    protected void bindContent() {
        // The builder is already non-cancelable, and this blocks touches outside as well, so only
        // the buttons or a close broadcast end the dialog.
        setCanceledOnTouchOutside(false);
        boolean linked = !TextUtils.isEmpty(linkText);
        // With no link text the view is hidden and has no listener.
        setViewVisible(ResUtils.id("m4399_ope_id_tv_link"), linked);
        if (linked) {
            setText(ResUtils.id("m4399_ope_id_tv_link"), linkText);
            setClickListener(ResUtils.id("m4399_ope_id_tv_link"), linkListener);
        }
    }
}
