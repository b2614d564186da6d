/*
 * Implements a login channel on the CtAuth SDK. initService checks that key, secret and API values
 * are configured, initializes the SDK, starts pre-login and sets the exchanger's session key.
 * loginWithActivity initializes the SDK if needed, checks pre-login and then opens the SDK auth
 * page. A successful auth result is stored, signed together with app and service details, and
 * exchanged for a login token by TokenExchanger; a failed one closes the page where required, is
 * reported and finishes the login. preLogin reuses apiUrl and the stored auth result, so it
 * depends on a successful auth having run first.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginFacade;
import cn.m4399.operate.account.onekey.main.LoginImpl;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.SignHelper;
import cn.m4399.operate.account.onekey.main.TokenExchanger;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * 电信登录通道
 */
public class CtUnionChannel implements LoginImpl {
    /**
     * Pre-login state: started in initService, checked by loginWithActivity and fetchToken, reset
     * after every auth result, and read by getError.
     */
    private final CtPreLogin ctPreLogin;
    /**
     * Created with the channel name; it gets its session key from ctKey in initService.
     */
    private final TokenExchanger tokenExchanger;
    /**
     * Assigned only in initService, after the config check passes; used for SDK init and in
     * failure reports.
     */
    private String ctKey;
    /**
     * Taken from cfg.ctApi() each time the pre-login check succeeds in loginWithActivity, before
     * the auth page opens.
     */
    private String apiUrl;
    /**
     * Last successful auth result; signParams reads its accessCode and authCode, so it must be set
     * before any signing.
     */
    private CtAuthResult ctAuthResult;

    /**
     * Set true by initCtSdk and never cleared; isSupported returns it.
     */
    private boolean inited;
    private final String provider;
    /**
     * Kept so the next registerResumeCallback call can unregister it before adding a new one.
     */
    private ActivityLifecycleAdapter resumeCallback;

    public CtUnionChannel(String channel) {
        provider = channel;
        ctPreLogin = new CtPreLogin();
        tokenExchanger = new TokenExchanger("tianyi", "3.8.12", channel);
    }

    /**
     * Writes into outParams and returns that same map. The signature covers six values in a fixed
     * order (accessCode, authCode, clientId, packageName, serviceType, accountName), which are the
     * same values put into the map. Changing a put without changing the array makes the two
     * disagree.
     */
    private Map<String, String> signParams(String accountName, Map<String, String> outParams) {
        // Set auth info
        outParams.put("accessCode", ctAuthResult.accessCode);
        outParams.put("authCode", ctAuthResult.authCode);

        // Service info
        String clientId = LoginFacade.getInstance().getAppId();
        outParams.put("clientId", clientId);
        String packageName = SignHelper.getPackageName();
        outParams.put("packageName", packageName);
        String serviceType = MNC.mnType();
        outParams.put("service", serviceType);

        // Login user info
        outParams.put("username", accountName);

        // Signature
        String sign = SignHelper.sign(new String[]{ctAuthResult.accessCode, ctAuthResult.authCode, clientId,
                packageName, serviceType, accountName});
        outParams.put("sign", sign);
        return outParams;
    }

    /**
     * Logs a third-party login failure event with the auth result attached and the SDK identified
     * by name, version, network value and ctKey.
     */
    private void reportFailure(int code, CtAuthResult au) {
        EventLogger.log(new EventBuilder()
                .setAction("3rd_login")
                .setResult(new AlResult<>(code, false, "3rd login failure", au))
                .setSdk("tianyi", "3.8.12", MNC.value(), ctKey)
                .build());
    }

    /**
     * The listener stays registered on the Application and fires for every resumed activity, so
     * the class-name check limits it to the auth page. Each call to startAuth replaces the
     * previous listener.
     */
    private void registerResumeCallback(Activity fordAct, LoginOptions options) {
        // Unregisters the previous listener so repeated logins don't stack listeners that bind
        // clicks more than once.
        if (resumeCallback != null) {
            fordAct.getApplication().unregisterActivityLifecycleCallbacks(resumeCallback);
        }
        resumeCallback =
                new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Matches the SDK's auth activity by its fully qualified class name, so
                        // resumes of any other activity are ignored.
                        if (activity.getClass().getName().equals("cn.com.chinatelecom.account.sdk" +
                                ".ui.AuthActivity")) {
                            // Bind Click
                            ViewClickBinder.bindActivityClicks(activity, options.getClickListener());

                            // Do service resume
                            LoginFacade.getInstance().getLoginHelper().onAuthPageResumed(activity);

                            // Restore the privacy checkbox state
                            CheckBox cb = activity.findViewById(ResUtils.id("ct_auth_privacy_checkbox"));
                            // The checkbox id may not exist in the current layout; the view is
                            // then null and the state is not restored.
                            if (cb != null) {
                                cb.setChecked(options.isPrivacyChecked());
                            }
                        }
                    }
                };
        fordAct.getApplication().registerActivityLifecycleCallbacks(resumeCallback);
    }

    /**
     * Opens the SDK auth page and handles its single JSON result. Success hands off to the token
     * exchange; failure ends the login through LoginFacade.
     */
    private void startAuth(Activity foreAct, LoginOptions options, WebViewInterceptor decorator) {
        // Captured before the page opens, so the result finishes the request that was current when
        // auth started.
        final LoginRequest loginReq = LoginFacade.getInstance().getLoginListener();
        final AuthViewFactory factory = new AuthViewFactory(foreAct.getLayoutInflater());

        Logger.info("====== 3.2 CtUnion use 3rd service...");
        MNC.showP3rdAndMNC(foreAct, ResUtils.stringId("m4399_login_3rd_ct"));

        // Registered before openAuthActivity so that the first resume of the auth page is already
        // seen.
        registerResumeCallback(foreAct, options);
        AuthViewConfig config = factory.createConfig(options);
        CtAuth.getInstance().openAuthActivity(foreAct,
                factory.createView(options), config,
                new ResultListener() {
                    @Override
                    public void onResult(String json) {
                        CtAuthResult au = CtAuthResult.parse(json);

                        Logger.info("====== 3.3 CtUnion callback: %s", au.isSuccess());
                        // Logs the callback code and message at error level on every result,
                        // including successful ones.
                        Logger.error("****** 3.3 CtUnion callback: %s", au.getCode() + ", " + au.getMessage());

                        if (au.isSuccess()) {
                            CtAuth.getInstance().finishAuthActivity();

                            // Stored before signParams runs, because signParams reads
                            // ctAuthResult.
                            ctAuthResult = au;
                            // The options params are copied into a new HashMap, so the keys
                            // signParams adds do not go into the options' own map; the account
                            // name is empty on this path.
                            tokenExchanger.exchangeLoginToken(apiUrl, signParams("", new HashMap<>(options.getParams())), loginReq, decorator);
                        } else {
                            int code = au.getCode();
                            // Codes 80200 and 80201 are treated as cancellation: the page is
                            // always closed, no failure event is logged, and the login still
                            // finishes with that code.
                            boolean cancelled = (code == 80200 || code == 80201);

                            // If Authentication doesn't finish itself automatically, we close it ourself.
                            if (cancelled ||
                                    (options.isAutoFinish() && !factory.keepOpen)) {
                                CtAuth.getInstance().finishAuthActivity();
                            }

                            if (!cancelled) {
                                reportFailure(code, au);
                            }
                            LoginFacade.finishLogin(loginReq, code, au.getMessage());
                        }

                        // Reset the pre-login state for the next login
                        ctPreLogin.resetPreLogin();
                    }
                });
    }

    /**
     * Initializes the SDK with the application context, ctKey, the configured secret and the
     * tracker's channel, then marks the channel as supported.
     */
    private void initCtSdk(ClientConfig cfg) {
        CtAuth.getInstance().init(AppContext.context(), ctKey, cfg.ctSecret(),
                ActivityTracker.getInstance().channel());
        inited = true;
        Logger.info("====== 1.2 Init 3rd service: %s ======", getName() + ", " + isSupported());
    }

    /**
     * Start authenticating for CT Union.
     */
    @Override
    public void loginWithActivity(final Activity foreAct, final ClientConfig cfg,
                                  final LoginOptions options, final LoginRequest loginRequest,
                                  final WebViewInterceptor decorator) {
        // Initialize the CT sdk if not yet done.
        if (!inited) {
            // Covers the case where initService has not already initialized the SDK.
            initCtSdk(cfg);

            Logger.info("====== 3.1 CtUnion: 3rd service OK: %s", inited);
        }

        // Check if pre login is OK. If OK, start auth; else finish the login with the error.
        ctPreLogin.checkPreLogin(new ResultCallback<CtUnionData>() {
            @Override
            public void onResult(AlResult<CtUnionData> result) {
                if (result.success()) {
                    // Refreshed on every successful check, because the token exchange started from
                    // startAuth posts to this URL.
                    apiUrl = cfg.ctApi();
                    startAuth(foreAct, options, decorator);
                } else {
                    // A failed pre-check never opens the auth page; its code and message go
                    // straight to the login request.
                    LoginFacade.finishLogin(loginRequest, result.code(), result.message());
                }
            }
        });

    }

    /**
     * Initiate authentication services.
     */
    @Override
    public void initService(ClientConfig cfg, LoginCallback callback) {
        // Init the config for SDK of CT Union.
        if (TextUtils.isEmpty(cfg.ctKey()) || TextUtils.isEmpty(cfg.ctSecret())
                || TextUtils.isEmpty(cfg.ctApi())) {
            // Reports the missing config and stops initialization.
            callback.onResult(180,
                    ResUtils.getString(ResUtils.stringId("m4399_login_error_config_miss")));
            // Returns before ctKey is set and before initCtSdk runs, so inited stays false and
            // fetchToken will answer 80103.
            return;
        }
        ctKey = cfg.ctKey();

        // Init CT sdk immediately and prelogin in next step independently.
        initCtSdk(cfg);
        // Pre-login starts only after the SDK is initialized, and reports to the same callback as
        // the config check.
        ctPreLogin.startPreLogin(ctKey, callback);
        tokenExchanger.setSessionKey(ctKey);
    }

    /**
     * Checks the pre-login state and reports its result.
     *
     * @param callback The callback of operation result.
     */
    @Override
    public void fetchToken(final LoginCallback callback) {
        // Before any SDK init this returns code 80103 and does not touch the pre-login state.
        if (!isSupported()) {
            callback.onResult(80103,
                    ResUtils.getString(ResUtils.stringId("m4399_login_error_not_init")));

            return;
        }

        ctPreLogin.checkPreLogin(new ResultCallback<CtUnionData>() {
            @Override
            public void onResult(AlResult<CtUnionData> result) {
                // onResult is called for success and failure alike, with the pre-login code and
                // message.
                callback.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public void preLogin(String accountName) {
        // Signs a fresh map with the given account name and asks for a multi-account token, using
        // apiUrl and the auth result left by the last successful startAuth.
        tokenExchanger.exchangeMultiLoginToken(apiUrl, signParams(accountName, new HashMap<>()),
                LoginFacade.getInstance().getLoginListener());
    }

    @Override
    public boolean isSupported() {
        return inited;
    }

    @Override
    public LoginInfo getError() {
        return ctPreLogin.getLoginInfo();
    }

    @Override
    public String getName() {
        return provider;
    }
}
