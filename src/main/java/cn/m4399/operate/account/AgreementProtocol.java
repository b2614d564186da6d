/*
 * Checks whether the player has already answered the current agreement protocol and, if not,
 * fetches the notice from the server and shows it in a ProtocolDialog before continuing. The last
 * protocol answered is kept in the KEY_AUTH_AGREEMENT_PROTOCOL preference and compared with the
 * one in the game config; an equal, non-empty value skips the server call. reportAgreement posts
 * acceptance to the agree endpoint. When a post fails on a network error, the static pendingAgree
 * flag records it so retryPendingAgree can resend. The retry counter is never reset here, so at
 * most three retries are sent per process. AgreementInfo is the parsed notice used by both
 * ProtocolDialog and AgreementDialog.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgreementProtocol {
    /**
     * Holds the protocol the player last answered; both "cancel" and "ok" write it, so a refusal
     * also counts as answered.
     */
    static final String KEY_AUTH_AGREEMENT_PROTOCOL = "key_auth_agreement_protocol";
    /**
     * Raised when an agreement dialog is built and lowered only after the player accepts.
     */
    public static final String KEY_NEED_AGREE = "key_need_agree";
    static final private String NOTICE_URL = "https://m.api.example/openapiv2/protocol-notice.html";
    static final private String AGREE_URL = "https://m.api.example/openapiv2/protocol-agree.html";
    /**
     * Set to true after a report fails on a network error and to false after a report succeeds;
     * other failures leave it unchanged.
     */
    static private boolean pendingAgree = false;
    /**
     * Counts retries started by retryPendingAgree; it only grows, which caps retries at three.
     */
    static private int agreeRetryCount = 0;

    /**
     * Calls back AlResult.OK when no dialog is needed or the notice cannot be fetched, and
     * otherwise lets the ProtocolDialog's button decide the result; config() and its agreement
     * must be non-null.
     */
    static void checkAgreement(final Activity activity, final ResultCallback<Void> callback) {
        // The stored protocol matches the current one, no notice is needed.
        String preProtocol = Preferences.getString(KEY_AUTH_AGREEMENT_PROTOCOL, "");
        String curProtcol = ActivityTracker.getInstance().config().agreement.protocol;
        // An empty stored value never matches, so the first run always asks the server; for
        // example, stored "abc" with current "abc" returns OK at once, while stored "abc" with
        // current "abd" goes on to fetch the notice.
        if (!TextUtils.isEmpty(preProtocol) && preProtocol.equals(curProtcol)) {
            callback.onResult(AlResult.OK);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("type", "1");
        // Sends the previously stored protocol, which is empty on the first run, rather than the
        // current one.
        params.put("protocol", preProtocol);

        NetworkRequest.post().url(NOTICE_URL).addBodyParams(params).execute(AgreementInfo.class, new ResultCallback<AgreementInfo>() {
            @Override
            public void onResult(AlResult<AgreementInfo> result) {
                // Any failure, whether a network error or a response failing
                // AgreementInfo.isSuccess, lets the flow go on with OK instead of waiting on the
                // notice.
                if (result.success()) {
                    new ProtocolDialog(activity, result.data(), callback).show();
                } else {
                    callback.onResult(AlResult.OK);
                }
            }
        });
    }

    static void reportAgreement(final String protocol) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("protocol", protocol);
        params.put("uid", ActivityTracker.getInstance().getUser().uid);

        NetworkRequest.post().url(AGREE_URL).addBodyParams(params).execute(new ResultCallback<NetworkResponse>() {
            @Override
            public void onResult(AlResult<NetworkResponse> result) {
                if (result.success()) {
                    pendingAgree = false;
                } else if (result.isNetworkError()) {
                    pendingAgree = true;
                    // Automatic retries start only after retryPendingAgree has run once, because
                    // the first network failure at count 0 just sets pendingAgree. Traced, if each
                    // callback runs after the count was raised: a call at count 0 sends and makes
                    // it 1, a failure retries and makes it 2, another makes it 3, and a third
                    // failure stops because 3 is not below 3.
                    if (agreeRetryCount > 0) {
                        retryPendingAgree();
                    }
                }
            }
        });
    }

    /**
     * Does nothing unless a report is pending and fewer than three retries have been made.
     */
    static void retryPendingAgree() {
        if (pendingAgree && agreeRetryCount < 3) {
            // Resends the stored protocol, not the one in the current config.
            reportAgreement(Preferences.getString(KEY_AUTH_AGREEMENT_PROTOCOL, ""));
            agreeRetryCount++;
        }
    }

    static class AgreementInfo implements ResponseParser {
        /**
         * Button names default to "" so a button the server leaves out reaches the dialogs as a
         * null label.
         */
        String buttonName = "";
        String firstButtonName = "";
        String title;
        String content;
        String readText;
        String buttonFunc;
        String firstButtonFunc;

        @Override
        public boolean isSuccess(int statusCode, JSONObject content) {
            // Accepted only when ResponseChecker, set to expect 200 under "code" and to require
            // "result", passes the body.
            return new ResponseChecker().expect(200, "code").require("result").check(content);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            content = json.optString("content");
            readText = json.optString("read");

            JSONArray buttons = json.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject buttonObject;
                // With two or more buttons, index 0 becomes the negative (first) button and index
                // 1 the positive one, and any further entries are ignored. With one button only
                // the positive one is filled. With an empty or missing array the names stay "".
                if (buttons.length() > 1) {
                    // optJSONObject returns null for a non-object entry, so the entries used here
                    // must be JSON objects.
                    JSONObject leftButttonObject = buttons.optJSONObject(0);
                    buttonObject = buttons.optJSONObject(1);

                    firstButtonName = leftButttonObject.optString("name");
                    firstButtonFunc = leftButttonObject.optString("func");
                } else if (buttons.length() > 0) {
                    buttonObject = buttons.optJSONObject(0);
                } else {
                    return;
                }

                buttonName = buttonObject.optString("name");
                buttonFunc = buttonObject.optString("func");
            }
        }
    }

    /**
     * Dialog to display agreement from server.
     */
    private static class ProtocolDialog extends ActionDialog implements ResultCallback<String> {
        private final AgreementInfo info;

        private ProtocolDialog(Activity activity, AgreementInfo info, final ResultCallback<Void> callback) {
            super(activity, new AbsDialog.DialogBuilder()
                    .layout(ResUtils.layoutId("m4399_ope_account_agreement_dialog"))
                    .width(ResUtils.dimenId("m4399_dialog_width_medium"))
                    .setNegativeButton(TextUtils.isEmpty(info.firstButtonName) ? null : Html.fromHtml(info.firstButtonName),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleButton(info.firstButtonFunc, dialog, callback);
                                }
                            })
                    .setPositiveButton(TextUtils.isEmpty(info.buttonName) ? null : Html.fromHtml(info.buttonName),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleButton(info.buttonFunc, dialog, callback);
                                }
                            }));
            setOwnerActivity(activity);

            this.info = info;
            // Raised on construction, so it stays true unless the player accepts.
            Preferences.putBoolean2(KEY_NEED_AGREE, true);
        }

        private static void handleButton(String func, DialogInterface dialog, ResultCallback<Void> callback) {
            AlResult<Void> result = AlResult.OK;

            // An unknown func returns without dismissing or calling back, so that button does
            // nothing.
            switch (func) {
                case "cancel":
                    dialog.dismiss();
                    // Storing the current protocol on refusal makes the next checkAgreement see a
                    // match and call back OK without the notice, until the config's protocol
                    // changes.
                    Preferences.putString2(KEY_AUTH_AGREEMENT_PROTOCOL, ActivityTracker.getInstance().config().agreement.protocol);
                    result = new AlResult<>(1, false,
                            ResUtils.getString("m4399_ope_account_login_disagreement"));
                    break;
                case "ok":
                    // Without a network connection the dialog stays open and no result is sent, so
                    // the player can press again.
                    if (!ActivityUtils.isNetworkAvailable()) {
                        Toaster.show(ResUtils.getString("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    dialog.dismiss();
                    // Stored before reporting, so retryPendingAgree, which reads this preference,
                    // resends the same protocol.
                    Preferences.putString2(KEY_AUTH_AGREEMENT_PROTOCOL, ActivityTracker.getInstance().config().agreement.protocol);
                    Preferences.putBoolean2(KEY_NEED_AGREE, false);
                    // Updates agreement status to server
                    AgreementProtocol.reportAgreement(ActivityTracker.getInstance().config().agreement.protocol);
                    break;
                case "kill_process":
                    dialog.dismiss();
                    // Code 5 tells the caller that the player chose to quit the game.
                    result = new AlResult<>(5, false,
                            ResUtils.getString("m4399_ope_quit_game"));
                    break;
                default:
                    return;
            }

            // Each handled func reaches this point once, with OK for "ok", code 1 for "cancel" and
            // code 5 for "kill_process".
            callback.onResult(result);
        }

        @Override
        public void onResult(AlResult<String> result) {
            // Tapped links from the text views arrive here and go to JumpUrlHandler with the owner
            // activity set in the constructor.
            JumpUrlHandler.dispatchUrl(getOwnerActivity(), this, result.data());
        }

        @Override
        protected void initView() {
            MaxHeightScrollView msv = (MaxHeightScrollView) findViewById(ResUtils.id("m4399_ope_id_msv_read"));
            // Caps the reading note's scroll area at 70 dp, for example 210 px at density 3.0.
            msv.setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    70, ResUtils.resources().getDisplayMetrics()));
            AlignTextView atvTitle = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
            AlignTextView atvContent = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_content"));
            AlignTextView atvRead = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_read"));

            atvTitle.setContent(info.title, ResUtils.colorId("m4399_ope_color_333333"), 4.5f, 16);
            atvContent.setContent(info.content, ResUtils.colorId("m4399_ope_color_333333"), 4.0f, 14);
            atvRead.setContent(info.readText, ResUtils.colorId("m4399_ope_color_666666"), 4.0f, 10);

            atvTitle.setOnALabelClick(this);
            atvContent.setOnALabelClick(this);
            atvRead.setOnALabelClick(this);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Hide the placeholder and show it again after a short delay.
            View view = findViewById(ResUtils.id("m4399_ope_id_agreement_placeholder"));

            view.setVisibility(View.GONE);
            // Runs on each focus change and shows the placeholder again 500 ms later.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }
}
