/*
 * Shows a maintenance notice as an HTML dialog whose page can call native actions through a
 * JavaScript bridge named opeNativeApi. The closable flag decides whether the dialog can be
 * cancelled. It also decides whether the close button is shown and wired to dismiss the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import org.json.JSONException;

class MaintainDialog extends HtmlDialog {
    private final boolean closable;

    MaintainDialog(Activity activity, String url, String html, boolean closable) {
        super(activity, url, 2,
                new AbsDialog.DialogBuilder()
                        .theme(ResUtils.style("m4399.Theme.Dialog.Base"))
                        .layout(ResUtils.layoutId("m4399_ope_maintain_dialog"))
                        .width(ResUtils.dimenId("m4399_dialog_width_medium"))
                        .content(html)
                        .cancelable(closable));
        this.closable = closable;
        // The bridge built in initView takes its activity from getOwnerActivity, and performAction
        // uses the owner for UI-thread calls.
        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        super.initView();

        // The result callback handed to the bridge ignores every result.
        webView.addJavascriptInterface(new UserCenterJsInterface(getOwnerActivity(), this.webView, this, "", new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> alResult) {
            }
        }) {
            @Override
            @JavascriptInterface
            public void performAction(String action) throws JSONException {
                // Stop dimming while the action runs, restore it a second later
                MaintainDialog.this.getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaintainDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                });
                super.performAction(action);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaintainDialog.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    }
                }, 1000);
            }
        }, "opeNativeApi");

        if (closable) {
            // When closable is false, the close button's visibility is left as the layout sets it
            // and it gets no listener.
            this.setViewVisible(ResUtils.id("m4399_ope_id_iv_close"), true);
            this
                    .setClickListener(ResUtils.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MaintainDialog.this.dismiss();
                        }
                    });
        }
    }
}
