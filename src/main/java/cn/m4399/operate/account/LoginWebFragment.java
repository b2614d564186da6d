/*
 * Adds a script bridge to the HtmlFragment's web view and turns the page's result into one oauth
 * result for LoginManager. The reported flag makes sure only one result is sent: a page result
 * sets it, and onDestroy sends a cancel only if nothing was sent yet.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web login page. Its script hands the page's result in through the bridge
 * {@code oauthCallback.onResult(json)}: {"code":200,"state":"..."} once the player signed in,
 * whose state the server turns into the user; any other code ends the login with that code and
 * the "message". Leaving the page without a result is a cancel (18).
 */
public class LoginWebFragment extends HtmlFragment {
    private boolean reported;

    @Override
    protected void initView() {
        super.initView();
        webView.addJavascriptInterface(new Bridge(), "oauthCallback");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a finishing activity counts as a cancel; a destroy caused by a configuration change
        // sends nothing.
        if (!reported && getActivity() != null && getActivity().isFinishing()) {
            report(new AlResult<OauthModel>(18, false,
                    ResUtils.getString("m4399_ope_account_login_user_cancelled")));
        }
    }

    private void report(AlResult<OauthModel> result) {
        reported = true;
        LoginManager.getInstance().handleOauthResult(result);
    }

    private void onPageResult(String json) {
        JSONObject result;
        try {
            result = new JSONObject(json);
        } catch (JSONException e) {
            result = new JSONObject();
        }
        // Unparsable JSON becomes an empty object, so its code falls back to 1.
        // {"code":200,"state":""} also fails, reported as code 200 with success false.
        int code = result.optInt("code", 1);
        String state = result.optString("state");
        if (code == 200 && !TextUtils.isEmpty(state)) {
            // Set before the async request, so onDestroy, which runs after the finish below, does
            // not add a cancel.
            reported = true;
            UserModel user = new UserModel();
            user.state = state;
            new LoginWebRequester().requestOauthInfo(user, new ResultCallback<OauthModel>() {
                @Override
                public void onResult(AlResult<OauthModel> oauth) {
                    LoginManager.getInstance().handleOauthResult(oauth);
                }
            });
        } else {
            report(new AlResult<OauthModel>(code, false, result.optString("message")));
        }
        finish();
    }

    private class Bridge {
        @JavascriptInterface
        public void onResult(final String json) {
            // A detached fragment drops the result. JavascriptInterface methods run off the UI
            // thread, so the work is posted to it, and reported is checked there.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!reported) {
                        onPageResult(json);
                    }
                }
            });
        }
    }
}
