/*
 * Opens the captcha page in an HtmlDialog with the player's uid added. The page's answer comes in
 * through the Bridge, and the dialog's dismissal stands for a cancel. Both routes go through
 * report(), which clears the stored callback before calling it. Whichever result comes first is
 * therefore the only one the caller sees.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the player pass the captcha the server asked for: its page ("url" of the verify model)
 * shows in a dialog and hands the answer in through the script bridge
 * {@code verifyCallback.onResult(json)}. Closing the page without an answer is a cancel (18).
 */
public class VerifyFlow {
    /**
     * Set by start and cleared by the first report. One flow object should run one captcha at a
     * time, because a second start replaces this callback.
     */
    private ResultCallback<RetValue> callback;

    public void start(final Activity activity, JSONObject verifyModel, String uid,
                      ResultCallback<RetValue> callback) {
        this.callback = callback;
        // The uid is added as an encoded query parameter, keeping any parameters the model's URL
        // already has.
        String url = Uri.parse(verifyModel.optString("url")).buildUpon()
                .appendQueryParameter("uid", uid)
                .build().toString();
        HtmlDialog dialog = new HtmlDialog(activity, url, HtmlDialog.NAVIGATION_PAGE_TITLE,
                new AbsDialog.DialogBuilder()) {
            @Override
            protected void initView() {
                super.initView();
                // Added after super.initView so that webView exists. The name must match the
                // object the page's script calls.
                webView.addJavascriptInterface(new Bridge(this), "verifyCallback");
            }
        };
        // Dismiss also fires after an answer. By then report has cleared the callback, so the
        // cancel only reaches the caller when the page gave no answer.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                report(new AlResult<RetValue>(18, false,
                        ResUtils.getString("m4399_ope_account_login_user_cancelled")));
            }
        });
        dialog.show();
    }

    /**
     * Copying the callback and clearing it before the call makes a second report, even one from
     * inside the callback, do nothing.
     */
    private void report(AlResult<RetValue> result) {
        if (callback != null) {
            ResultCallback<RetValue> cb = callback;
            callback = null;
            cb.onResult(result);
        }
    }

    private class Bridge {
        private final HtmlDialog dialog;

        Bridge(HtmlDialog dialog) {
            this.dialog = dialog;
        }

        @JavascriptInterface
        public void onResult(final String json) {
            // Script-bridge methods are called off the main thread. Posting to the decor view runs
            // report and dismiss on the UI thread.
            dialog.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        report(new AlResult<>(AlResult.OK, new RetValue(new JSONObject(json))));
                    } catch (JSONException e) {
                        // Text that is not JSON still ends the flow, as BAD instead of OK.
                        report(new AlResult<RetValue>(AlResult.BAD));
                    }
                    // Dismissing after report means the answer, not the dismiss listener's cancel,
                    // is what the caller gets.
                    dialog.dismiss();
                }
            });
        }
    }
}
