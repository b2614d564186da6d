/*
 * Runs the one-key login channel. initService checks the config, creates the auth helper and
 * starts a pre-login through CmUnionPreLogin. loginWithActivity makes sure pre-login is valid,
 * stores the API URL and calls startLogin. startLogin hooks the application lifecycle to style the
 * auth page and calls loginAuth. On success it closes the page and exchanges the token with signed
 * parameters. On failure it ends the login with the result's code. Both outcomes reset the
 * pre-login token. Fields filled in one step are read in later steps, so the calls must come in
 * this order.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.account.onekey.cm.attr.AuthViewBuilder;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginFacade;
import cn.m4399.operate.account.onekey.main.LoginImpl;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.SignHelper;
import cn.m4399.operate.account.onekey.main.TokenExchanger;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Channel for one-key login of China Mobile server
 */
public class CmUnionLoginService implements LoginImpl {
    /**
     * Code used for 'Cm.LoginAuthActivity' starting successfully
     */
    public static final String SUCCESS_CODE = "200087";

    /**
     * Passed as the last argument of loginAuth.
     */
    private static final int LOGIN_TIMEOUT = 110;

    private final String channelName;
    private final CmUnionPreLogin preLogin;
    private final TokenExchanger loginApi;
    /**
     * Set only by a successful auth callback; buildParams reads its token for both accessToken and
     * the signature.
     */
    private LoginAuthResult loginResult;
    /**
     * Created in initService and used by startLogin and the lifecycle hook, so initService must
     * pass its config check first.
     */
    private CmAuthHelper loginHelper;
    /**
     * Set from config.cmApi() only after pre-login succeeds, and used as the endpoint for both
     * token exchanges.
     */
    private String apiUrl;

    public CmUnionLoginService(String channelName) {
        this.channelName = channelName;
        this.preLogin = new CmUnionPreLogin();
        this.loginApi = new TokenExchanger("cmcc", "5.9.3", channelName);
    }

    /**
     * Fills the given map in place and returns it. The signature is computed from the same token,
     * appId, packageName, service and user that are put into the map, so a change to any of them
     * changes the sign.
     */
    private Map<String, String> buildParams(String user, Map<String, String> params) {
        // authn
        params.put("accessToken", this.loginResult.token);

        // loginid
        final String appId = LoginFacade.getInstance().getAppId();
        params.put("clientId", appId);

        // A flag for verifying
        final String packageName = SignHelper.getPackageName();
        params.put("packageName", packageName);

        // The service name
        final String service = MNC.mnType();
        params.put("service", service);

        // who
        params.put("username", user);

        // sign
        String sign = SignHelper.sign(loginResult.token, appId, packageName, service, user);
        params.put("sign", sign);

        return params;
    }

    /**
     * Logs a 3rd_login event whose result carries the failing code and the parsed auth result;
     * startLogin passes the appId as channelId.
     */
    private void reportLoginFailure(final int code, final LoginAuthResult result, final String channelId) {
        final AlResult alResult = new AlResult(code, false, "cm union login failure", result);

        EventLogger.log(new EventBuilder()
                .setAction("3rd_login")
                .setResult(alResult)
                .setSdk("cmcc", "3.8.12", MNC.value(), channelId)
                .build());
    }

    /**
     * Registers an application-wide callback, so it sees every activity and picks out the auth
     * page by its class name.
     */
    private void registerLoginActivityHook(final Activity activity, final LoginOptions options) {
        // Reset parameters to login view.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {

            // Exact name match, so a subclass of the auth page does not match.
            private boolean isAuthActivity(Activity activity) {
                // Matched by class name
                return activity.getClass().getName()
                        .equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
            }

            /**
             * Perform on CK login authorization view init.
             *
             * @param activity The activity holding the login authorization view.
             */
            private void applyAuthView(Activity activity) {
                if (isAuthActivity(activity)) {
                    final AuthViewBuilder builder = new AuthViewBuilder();
                    builder.setupAuthView(options);

                    // setupAuthView runs before inflateAuthView, with the same options, and the
                    // inflated result feeds the helper's theme config.
                    final com.cmic.gen.sdk.view.a_2.b_2 viewConfig = builder.inflateAuthView(activity, options);
                    loginHelper.setThemeConfig(viewConfig.a());
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.verbose("++++ onActivityCreated  ++++");

                applyAuthView(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // If activity is destroyed, it should unregister lifecycle callback, too.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }

            // The platform delivers onActivityPreCreated only on API 29 and later, and
            // onActivityCreated covers earlier versions; on newer versions applyAuthView therefore
            // runs from both.
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                Logger.verbose("---- onActivityPreCreated  ----");

                applyAuthView(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Tells the login helper each time the auth page resumes.
                if (isAuthActivity(activity)) {
                    LoginFacade.getInstance().getLoginHelper().onAuthPageResumed(activity);
                }
            }
        });
    }

    /**
     * Start China Mobile's login flow
     *
     * @param activity    Host activity
     * @param appId       3rd service's appId
     * @param appKey      3rd service's appKey
     * @param interceptor Interceptor for hooking the default authentication WebPageView
     * @param options     Params for default authentication WebPageView
     */
    private void startLogin(final Activity activity, final String appId, String appKey,
                            final LoginOptions options, final WebViewInterceptor interceptor) {
        // The listener comes from LoginFacade, not from a parameter; page-start failures, auth
        // failures and the token exchange all report to it.
        final LoginRequest callback = LoginFacade.getInstance().getLoginListener();

        loginHelper.setPageListener(new com.cmic.gen.sdk.view.g() {
            @Override
            public void a(String resultCode, JSONObject result) {
                Logger.debug("====== 3.3 CmUnion activity start result: %s(%s)", resultCode, SUCCESS_CODE);

                // If activity starts to login success, let's go.
                if (!resultCode.equals(SUCCESS_CODE)) {
                    // The result code is parsed as an int, and the raw JSON text becomes the
                    // message.
                    LoginFacade.finishLogin(callback, Integer.parseInt(resultCode),
                            String.valueOf(result));
                }
            }
        });

        Logger.info("====== 3.2 CmUnion use 3rd service...");

        // Hook lifecycle to reset login view parameters
        registerLoginActivityHook(activity, options);

        // Auth results arrive here after the user acts on the page; the page-start listener above
        // handles only whether the page opened.
        loginHelper.loginAuth(appId, appKey, new AuthResultListener() {
            @Override
            public void onAuthResult(int code, JSONObject result) {
                LoginAuthResult loginResult = LoginAuthResult.parse(result);

                Logger.debug("====== 3.3 CmUnion callback: %s", loginResult.isSuccess());
                Logger.trace("****** 3.3 CmUnion callback: %s, %s", code, loginResult);

                if (loginResult.isSuccess()) {
                    // Stored before buildParams is called, because buildParams reads its token.
                    CmUnionLoginService.this.loginResult = loginResult;

                    // Close the used login authorization page
                    loginHelper.quitAuthPage();

                    // options' params are copied into a new HashMap, so buildParams adds its keys
                    // without changing the options map; the username is empty on this path.
                    loginApi.exchangeLoginToken(CmUnionLoginService.this.apiUrl,
                            buildParams("", new HashMap<>(options.getParams())),
                            callback,
                            interceptor);
                } else {
                    // Codes 80200 and 80201 count as isAccessTokenInvalid: the page is closed and
                    // no failure event is logged. A cancelled result also closes the page, but it
                    // is still logged.
                    boolean isAccessTokenInvalid = loginResult.code == 80200
                            || loginResult.code == 80201,
                            cancelled;

                    // Close the authorization page if the token is invalid or the login was cancelled
                    cancelled = isAccessTokenInvalid || loginResult.isCancelled();
                    if (cancelled) {
                        loginHelper.quitAuthPage();
                    }

                    if (!isAccessTokenInvalid) {
                        reportLoginFailure(loginResult.code, loginResult, appId);
                    }

                    // Every failure, logged or not, ends the login with the result's own code and
                    // message.
                    LoginFacade.finishLogin(callback, loginResult.code, loginResult.message);
                }

                // Reset to use another token
                preLogin.resetToken();
            }
        }, LOGIN_TIMEOUT);
    }

    /**
     * Static so that CmUnionPreLogin can call it too; both go through CmAuthHelper.getInstance
     * with the application context.
     */
    static CmAuthHelper createLoginHelper() {
        return CmAuthHelper.getInstance(AppContext.context());
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void initService(ClientConfig config, LoginCallback callback) {
        // Missing config reports code 180 and stops initialisation.
        if (TextUtils.isEmpty(config.cmId())
                || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            // Code 180 with a localized message; loginHelper stays unset, so later logins cannot
            // start.
            callback.onResult(180L, ResUtils.getString(ResUtils.stringId("m4399_login_error_config_miss")));
            return;
        }

        Logger.trace("****** 0 CmUnion version: %s", "quick_login_android_5.9.3");

        // Construct the login helper facade
        loginHelper = createLoginHelper();

        // Should prepare token before using one-key login channel
        preLogin.preLogin(config, callback);

        // Set right after preLogin is called, with no wait for the pre-login result.
        loginApi.setSessionKey(config.cmId());
    }

    @Override
    public void preLogin(String userName) {
        // buildParams reads apiUrl and loginResult, which are set only by an earlier successful
        // loginWithActivity, so this call depends on one.
        loginApi.exchangeMultiLoginToken(apiUrl,
                buildParams(userName, new HashMap<String, String>()),
                LoginFacade.getInstance().getLoginListener());
    }

    @Override
    public void fetchToken(final LoginCallback callback) {
        // A cached successful pre-login answers at once; otherwise a new prefetch runs, and its
        // code and message are forwarded.
        preLogin.ensurePreLogin(new ResultCallback<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> result) {
                callback.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public void loginWithActivity(final Activity activity, final ClientConfig config,
                                  final LoginOptions options, final LoginRequest request,
                                  final WebViewInterceptor interceptor) {
        preLogin.ensurePreLogin(new ResultCallback<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> result) {
                if (result.success()) {
                    // apiUrl is stored only on success, just before startLogin, which needs it for
                    // the token exchange.
                    CmUnionLoginService.this.apiUrl = config.cmApi();

                    startLogin(activity, config.cmId(), config.cmKey(), options, interceptor);
                } else {
                    // This failure reports to the request argument, while the paths inside
                    // startLogin report to LoginFacade's listener.
                    LoginFacade.finishLogin(request, result.code(), result.message());
                }
            }
        });
    }

    @Override
    public LoginInfo getError() {
        // Built from the latest pre-login state, so it reflects the last prefetch or reset.
        return preLogin.createResult();
    }

    @Override
    public String getName() {
        return channelName;
    }
}
