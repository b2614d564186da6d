/*
 * Shows one titled user center page full-window and ties its lifetime to a broadcast: show
 * registers an application-context receiver for the filter built by HtmlDialogHelper, and any
 * matching broadcast dismisses it. dismiss unregisters that receiver and clears the field, so each
 * shown dialog holds at most one registration and a dialog shown again registers anew.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A page of the user center with its title (the information center, the account center), on a
 * card over the game; it closes with the user center's windows (HtmlDialogHelper).
 */
public class UserCenterHtmlDialog extends HtmlDialog {
    /**
     * Non-null exactly while it is registered with the application context.
     */
    private BroadcastReceiver receiver;

    public UserCenterHtmlDialog(Activity activity, String title, String url) {
        super(activity, url, NAVIGATION_TITLE,
                new AbsDialog.DialogBuilder().layout(ResUtils.layoutId("m4399_ope_uc_html_dialog")).width(-1)
                        .cancelable(true).theme(ResUtils.style("m4399.Operate.UserCenterDialog.Theme"))
                        .setTitle(title));
        setOwnerActivity(activity);
    }

    @Override
    public void show() {
        super.show();
        // When getWindow() is null the size and padding steps are skipped, but the receiver is
        // still registered.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The padding HtmlDialogHelper computes for the owner activity is applied to the
            // dialog's content view; the false flag is passed as it stands.
            HtmlDialogHelper.updateLayoutPadding(getOwnerActivity(), findViewById(android.R.id.content), false);
        }
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dismiss();
                }
            };
            // The receiver is registered on the application context, and dismiss must unregister
            // it on that same context.
            getContext().getApplicationContext().registerReceiver(receiver, HtmlDialogHelper.buildCloseFilter());
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The check lets dismiss run before any show or twice in a row; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        if (receiver != null) {
            getContext().getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
