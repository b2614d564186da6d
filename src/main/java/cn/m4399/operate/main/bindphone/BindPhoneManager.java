/*
 * Asks the server whether the signed-in player has a phone bound and, if not, opens the bind page
 * in a full-screen dialog. Both public methods go through query, which posts the device id and
 * user state and, on success, stores the answer in the shared UserModel's phoneBound as 2 or 0
 * before passing the reply on. BindPhoneDialog appends the user state to the bind url, receives
 * the page's report through a script bridge, and tells the listener once, from its dismiss
 * listener, with whatever code and message were recorded last.
 */
package cn.m4399.operate.main.bindphone;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The signed-in player's phone: whether one is bound, and the page that binds one. The listener
 * gets 2 when a phone is bound (with the masked number), 0 when none is, -2 when the player left
 * the bind page, or the server's error code with its message.
 */
public class BindPhoneManager {
    private static final String STATE_URL = "https://m.api.example/openapiv2/bindPhone-state.html";
    public static final int BOUND = 2;
    public static final int NOT_BOUND = 0;
    /**
     * The code a bind dialog holds until the page reports, so a dialog closed by the back key
     * gives -2.
     */
    public static final int CANCELLED = -2;

    public static void queryState(final OpeResultListener listener) {
        query(new ResultCallback<PhoneState>() {
            @Override
            public void onResult(AlResult<PhoneState> result) {
                // A failed request passes the server's code and message through unchanged.
                if (!result.success()) {
                    listener.onResult(result.code(), result.message());
                } else if (result.data().bound) {
                    listener.onResult(BOUND, result.data().phone);
                } else {
                    // With no phone bound, the message of the successful reply goes along with 0.
                    listener.onResult(NOT_BOUND, result.message());
                }
            }
        });
    }

    /**
     * Opens the bind page, unless a phone is bound already (2 at once). The page reports through
     * the script bridge {@code bindPhoneCallback.onResult(code, message)}: 2 bound, 1 still under
     * way (the page stays), anything else closes the page with its code; closing the page without
     * a report gives -2.
     */
    public static void bind(final Activity activity, final OpeResultListener listener) {
        query(new ResultCallback<PhoneState>() {
            @Override
            public void onResult(AlResult<PhoneState> result) {
                if (!result.success()) {
                    listener.onResult(result.code(), result.message());
                } else if (result.data().bound) {
                    listener.onResult(BOUND, result.data().phone);
                } else {
                    // The listener moves to the dialog; its result arrives only when the dialog is
                    // dismissed.
                    new BindPhoneDialog(activity, result.data().bindUrl, listener).show();
                }
            }
        });
    }

    private static void query(final ResultCallback<PhoneState> callback) {
        // The user is captured before the request, and the reply updates this same object.
        final UserModel user = ActivityTracker.getInstance().getUser();
        NetworkRequest.post().url(STATE_URL)
                .addBodyParam("device", ActivityTracker.getInstance().deviceId())
                .addBodyParam("state", user.state)
                .execute(PhoneState.class, new ResultCallback<PhoneState>() {
                    @Override
                    public void onResult(AlResult<PhoneState> result) {
                        if (result.success()) {
                            // Caching the answer lets other code read phoneBound without asking
                            // the server again.
                            user.phoneBound = result.data().bound ? BOUND : NOT_BOUND;
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * The server's answer: whether a phone is bound, the masked number and the bind page.
     */
    public static class PhoneState implements ResponseParser {
        /**
         * Package-private fields, read by BindPhoneManager after a successful parse.
         */
        boolean bound;
        String phone = "";
        String bindUrl = "";

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // A reply counts as a success only with code 200 and a result object.
            return json.optInt("code") == 200 && json.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject json) {
            // A missing bound key gives false and missing strings give "".
            bound = json.optBoolean("bound");
            phone = json.optString("phone");
            bindUrl = json.optString("bind_url");
        }
    }

    private static class BindPhoneDialog extends HtmlFullScreenDialog {
        private final OpeResultListener listener;
        /**
         * Overwritten only by a bridge report other than 1; the dismiss listener sends whatever is
         * here.
         */
        private int resultCode = CANCELLED;
        private String resultMessage = "";

        BindPhoneDialog(Activity activity, String url, OpeResultListener listener) {
            // The state is percent-encoded and appended with "?" or "&": "bind" becomes
            // "bind?state=..." and "bind?a=1" becomes "bind?a=1&state=...".
            super(activity, url + (url.contains("?") ? "&" : "?") + "state="
                    + Uri.encode(ActivityTracker.getInstance().getUser().state), NAVIGATION_PAGE_TITLE,
                    new AbsDialog.DialogBuilder());
            this.listener = listener;
        }

        @Override
        protected void initView() {
            super.initView();
            // The dismiss listener reports on every dismiss, whether it comes from the bridge or
            // from the back key.
            webView.addJavascriptInterface(new Bridge(), "bindPhoneCallback");
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Reads the fields at dismiss time, so the code last recorded by the bridge,
                    // or -2, is sent.
                    listener.onResult(resultCode, resultMessage);
                }
            });
        }

        private class Bridge {
            @JavascriptInterface
            public void onResult(final int code, final String message) {
                // Code 1 returns at once on the bridge thread; nothing is recorded and the page
                // stays open.
                if (code == 1) {
                    return;
                }
                // The bridge runs on a WebView thread; the fields and the dialog are updated on
                // the UI thread.
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultCode = code;
                        resultMessage = message;
                        if (code == BOUND) {
                            // The cached user is updated at once, without a new state query.
                            ActivityTracker.getInstance().getUser().phoneBound = BOUND;
                        }
                        // The dismiss triggers the listener set in initView, which delivers the
                        // code and message recorded just above.
                        dismiss();
                    }
                });
            }
        }
    }
}
