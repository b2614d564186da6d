/*
 * An HtmlDialog that applies StatusBarCompat's adjustments twice: to the window's layout params
 * when it is built, and to the dialog again after the base class has set up its views.
 */
package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.StatusBarCompat;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A web page over the whole screen, kept clear of the status bar and the display cutout.
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    /**
     * With a navigation bar that shows the builder's title.
     */
    public HtmlFullScreenDialog(Activity activity, String url, AbsDialog.DialogBuilder builder) {
        this(activity, url, NAVIGATION_TITLE, builder);
    }

    public HtmlFullScreenDialog(Activity activity, String url, int navigation, AbsDialog.DialogBuilder builder) {
        super(activity, url, navigation, builder);
        // getWindow() can return null, so the first adjustment is skipped in that case.
        if (getWindow() != null) {
            StatusBarCompat.adjustLayoutParams(getWindow().getAttributes());
        }
    }

    @Override
    protected void initView() {
        // The base views are set up first so that the compat calls act on a dialog that is already
        // built.
        super.initView();
        StatusBarCompat.applyDialogCompat(this);
        StatusBarCompat.adjustDialogWindow(this);
    }
}
