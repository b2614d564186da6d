/*
 * Receives JSON commands from a page's script and carries them out on the UI thread. performAction
 * parses the string on the bridge's thread, then posts a runnable to the web view that dispatches
 * on the action field. The dialog passed in is dismissed for close and handed to JumpUrlHandler
 * for jump, and vice opens a ViceDialog in the portrait mode the SDK config reports.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The script bridge "opeNativeApi" of the SDK's own pages: {@code performAction(json)} with
 * {"action":"close"} closes the page and tells the callback, {"action":"jump","url":...} opens the
 * link as the SDK's links are opened (JumpUrlHandler), {"action":"vice","url":...} opens the page
 * in the vice panel beside the user center (ViceDialog).
 */
public class UserCenterJsInterface {
    private final Activity activity;
    private final AlWebView webView;
    private final Dialog dialog;
    private final ResultCallback<Void> callback;

    /**
     * @param page the name of the page the bridge serves; the actions here do not depend on it
     */
    public UserCenterJsInterface(Activity activity, AlWebView webView, Dialog dialog, String page,
                                 ResultCallback<Void> callback) {
        this.activity = activity;
        this.webView = webView;
        this.dialog = dialog;
        this.callback = callback;
    }

    @JavascriptInterface
    public void performAction(String action) throws JSONException {
        // Parsing comes before the post, so malformed JSON throws JSONException out of
        // performAction and nothing is posted.
        final JSONObject json = new JSONObject(action);
        // JavascriptInterface methods are called on a WebView background thread, while dialogs and
        // views must be touched on the UI thread, hence the post.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // optString gives "" for a missing key, so a missing or unknown action matches no
                // branch and is ignored.
                if ("close".equals(json.optString("action"))) {
                    // The dialog is dismissed before the callback runs; in UserCenterDialog that
                    // callback then cancels the same dialog.
                    dialog.dismiss();
                    callback.onResult(AlResult.OK);
                } else if ("jump".equals(json.optString("action"))) {
                    JumpUrlHandler.dispatchUrl(activity, dialog, json.optString("url"));
                } else if ("vice".equals(json.optString("action"))) {
                    new ViceDialog(activity, json.optString("url"),
                            OperateCenter.getInstance().getConfig().isPortrait()).show();
                }
            }
        });
    }
}
