/*
 * Runs one-key quick login. It checks a server switch, initialises OneKeyFacade and asks whether
 * the device supports it, then starts the login with a configured UI. A successful login yields a
 * refresh token and a user id, which are exchanged for an OauthModel. If the server asks for a
 * captcha, VerifyFlow collects it and the exchange is repeated with the captcha attached. Each
 * path shown ends in LoginManager.handleOauthResult through presenter(), and some failures also
 * disable quick login. When several accounts match one phone, QuickLoginDialog lets the user pick
 * one.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AuthResult;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.LoginRequest;
import cn.m4399.operate.OneKeyFacade;
import cn.m4399.operate.OneKeyParams;
import cn.m4399.operate.Options;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.WebViewInterceptor;
import cn.m4399.operate.AuthAccount;
import cn.m4399.operate.account.onekey.main.LoginFacade;
import cn.m4399.operate.account.onekey.main.OnekeyMain;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyFlow;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class QuickLoginFlow {

    /**
     * Given to checkThirdLoginSwitch's caller when the result code is 200 but the switch is not
     * on.
     */
    private static final int codeThirdLoginDisabled = 188;
    /**
     * A login failure with this code also disables quick login before it is handled.
     */
    private static final int codeCleanup = 102;
    private static final String labelIndexUrl = "https://m.gameapi.example/openapiv2/label-index.html";

    public static final String refreshUrl = "https://m.gameapi.example/openapiv2/oauth-getinfobyrefresh.html";

    private LoginManager presenter() {
        return LoginManager.getInstance();
    }

    /**
     * Build quick login configuration.
     */
    private LoginOptions buildQuickLoginConfig(View.OnClickListener normalLogin,
                                               View.OnClickListener freshLogin) {
        // Builds the privacy text as a format template, with the operator's privacy in array slot
        // 0 and server links in the slots after it. Link placeholders start at 2; for example, two
        // links append "《%2$s》、《%3$s》" after the joining text.
        OnekeyMain helper = LoginFacade.getInstance().getLoginHelper();
        JSONArray links = helper.getLinkArray();

        StringBuilder privacyBuilder = new StringBuilder(
                ResUtils.toSpannable(ResUtils.getString("m4399_login_account_privacy_basic")));
        PrivacyGroup.Privacy[] privacyLinks = new PrivacyGroup.Privacy[1 + links.length()];

        // The operator's privacy comes first.
        privacyLinks[0] = new PrivacyGroup.OperatorPrivacy(
                ResUtils.colorId("m4399_ope_color_666666"));

        final String[] linkTemplate = {"\u300a%", "\u3001\u300a%"};
        // The joining text is added only when the server sends at least one link.
        if (links.length() > 0) {
            privacyBuilder.append(ResUtils.toSpannable(ResUtils.getString(
                    "m4399_ope_quick_auth_and")));
        }
        for (int index = 0; index < links.length(); ++index) {
            JSONObject link = links.optJSONObject(index);
            // An entry that is not a JSON object is skipped: its array slot stays null and no
            // placeholder is added for it.
            if (link == null) continue;

            privacyBuilder.append(linkTemplate[index == 0 ? 0 : 1]);
            privacyBuilder.append(index + 2);
            privacyBuilder.append("$s》");

            privacyLinks[1 + index] = new PrivacyGroup.LinkPrivacy(link.optString("name"),
                    ResUtils.getColor(ResUtils.colorId("m4399_ope_color_666666")), link.optString("url"));
        }
        return new LoginOptions()
                .setTitle(helper.getTitle())
                .setPrivacy(new PrivacyGroup(privacyBuilder.toString(),
                        privacyLinks))
                .setExtraButtons(new LoginOptions.ExtraButton[]{
                        new LoginOptions.ExtraButton(ResUtils.id("m4399_ope_extra_login_left"),
                                normalLogin),
                        new LoginOptions.ExtraButton(ResUtils.id("m4399_ope_extra_login_right"),
                                freshLogin)});
    }

    private void onRefreshTokenFailed(final Activity activity, AlResult<OauthModel> result) {
        // Failures of either token exchange are reported with the activity as source, then passed
        // to the presenter so the login ends with that error.
        new ErrorReport()
                .tag("login.auth.refresh_token")
                .source(activity)
                .code(result.code())
                .message(result.message())
                .report();

        presenter().handleOauthResult(result);
    }

    private void refreshWithCaptcha(final Activity activity,
                                    final String token, final String uid, RetValue captcha) {
        // Repeats the refresh-token exchange with the captcha answer as JSON and the device
        // encoded with uid. A success goes back through handleOauthResult, so a fresh captcha
        // demand starts verification again.
        ChainedMap<String, String> params = new ChainedMap<String, String>()
                .chain("captcha", captcha.jsonfy())
                .chain("refresh_token", token)
                .chain("device", ActivityTracker.getInstance().encodeDevice(uid));

        NetworkRequest.post().url(refreshUrl).addBodyParams(params)
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            handleOauthResult(activity, result, token, uid);
                        } else {
                            onRefreshTokenFailed(activity, result);
                        }
                    }
                });
    }

    private void refreshOauth(final Activity activity, final String token, final String uid) {
        // The first exchange goes through the tracker and is handled the same way as the captcha
        // retry.
        ActivityTracker.getInstance().refreshOauth(token, uid, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(activity, result, token, uid);
                } else {
                    onRefreshTokenFailed(activity, result);
                }
            }
        });
    }

    private void handleOauthResult(final Activity activity,
                                   AlResult<OauthModel> result,
                                   final String token,
                                   final String uid) {
        OauthModel oauthModel = result.data();
        // needVerify means the server wants a captcha first; token and uid are kept so the
        // exchange can be retried.
        if (oauthModel.needVerify()) {
            // Show captcha.
            new VerifyFlow().start(activity, oauthModel.verifyModel, uid,
                    new ResultCallback<RetValue>() {
                        @Override
                        public void onResult(AlResult<RetValue> code) {
                            if (code.success()) {
                                refreshWithCaptcha(activity, token, uid, code.data());
                            } else {
                                // A failed or cancelled captcha disables quick login and passes
                                // the verify result's code and message on as an OauthModel
                                // failure.
                                presenter().disableQuickLogin();
                                presenter().handleOauthResult(new AlResult<OauthModel>(code));
                            }
                        }
                    });
        } else {
            presenter().handleOauthResult(result);
        }
    }

    private void initQuickLogin(final ResultCallback<Void> resultCallback) {
        final Options configs = new Options()
                .setDebug(false)
                .setContext(AppContext.context());

        final OneKeyParams quickAuth = new OneKeyParams()
                .setAppKey(ActivityTracker.getInstance().config().detail.appKey);

        // The support check starts only inside init's callback, whatever init's code was. The
        // caller gets success only when the support code is 0, and the long code is cast to int
        // for AlResult.
        OneKeyFacade.init(configs, quickAuth, new LoginCallback() {
            @Override
            public void onResult(long code, final String message) {
                Logger.info("QuickLogin init: %s, %s", code, message);

                OneKeyFacade.checkSupport(new LoginCallback() {
                    @Override
                    public void onResult(final long code, final String message) {
                        Logger.debug("QuickLogin canSupport?:" + code);
                        resultCallback.onResult(new AlResult<Void>((int) code, code == 0, message));
                    }
                });
            }
        });
    }

    void quickLogin(final Activity activity,
                    View.OnClickListener normalLogin,
                    View.OnClickListener freshLogin) {
        OneKeyFacade.login(activity, new LoginRequest() {
            @Override
            public void onResult(long code, String message, AuthResult auth) {
                if (code == 0) {
                    // Code 0 is success: the login type is saved as quick before the token
                    // exchange starts.
                    Preferences.putString2("key_login_type", "quick");

                    refreshOauth(activity, auth.getRefreshToken(), auth.getUserId());
                } else {
                    if (code == codeCleanup) {
                        presenter().disableQuickLogin();
                    }

                    // Code 80200 maps to error 1 and every other failure to 22; for example, 102
                    // becomes 22 after quick login is disabled.
                    int errcode = code == 80200L ? 1 : 22;
                    presenter().handleOauthResult(new AlResult<OauthModel>(errcode, false, message));
                }
            }
        }, new WebViewInterceptor() {
            @Override
            public void onAccountChoose(String phone, List<AuthAccount> accounts) {
                Dialog accountsAuth = new QuickLoginDialog(activity, phone, accounts);
                // Closing the dialog reports error 18 with the user-cancelled text. Picking an
                // account dismisses it without running this listener.
                accountsAuth.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        presenter().handleOauthResult(new AlResult<OauthModel>(18, false,
                                ResUtils.getString(
                                        "m4399_ope_account_login_user_cancelled")));
                    }
                });
                accountsAuth.show();
            }
        }, buildQuickLoginConfig(normalLogin, freshLogin));
    }

    void checkThirdLoginSwitch(final ResultCallback<Void> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", ActivityTracker.getInstance().getUser().state);
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("key", "sdk_third_login_swith");

        NetworkRequest.post().url(labelIndexUrl).addBodyParams(params)
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(AlResult<JsonResponse> result) {
                        // The switch counts as on only for a successful result whose JSON has
                        // func_switch equal to 1. In that case the caller's result comes from
                        // initQuickLogin.
                        boolean swithc = false;
                        if (result.success()) {
                            if (result.data().getJson().optInt("func_switch") == 1) {
                                swithc = true;
                            }
                        }

                        if (swithc) {
                            initQuickLogin(callback);
                        } else {
                            // With the switch off, code 200 gives codeThirdLoginDisabled with the
                            // server's message; any other code, such as a network failure, gives
                            // BAD.
                            if (result.code() == 200)
                                callback.onResult(new AlResult<Void>(codeThirdLoginDisabled, false,
                                        result.message()));
                            else callback.onResult(AlResult.BAD);
                        }
                    }
                });
    }

    void fetchOneKeyInfo(final ResultCallback<OnekeyMain.OnekeyResult> callback) {
        final OnekeyMain loginHelper = LoginFacade.getInstance().getLoginHelper();
        // Quick login is initialised only after the fetch succeeds. The caller then gets init's
        // status together with the fetched data, or the fetch failure unchanged.
        loginHelper.fetch(new ResultCallback<OnekeyMain.OnekeyResult>() {
            @Override
            public void onResult(final AlResult<OnekeyMain.OnekeyResult> val) {
                if (val.success()) {
                    initQuickLogin(new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> val1) {
                            callback.onResult(new AlResult<>(val1, val.data()));
                        }
                    });
                } else {
                    callback.onResult(val);
                }
            }
        });
    }
}
