/*
 * Single entry point for the one-key login flow, kept as one lazily built instance. init stores
 * the parameters, loads the config and selects a carrier service. openAuthPage checks its
 * arguments, fetches the config and goes through ConfigLoginCallback, ServiceSelector and
 * LoginStartCallback, which stores the request in loginListener and starts the service's login
 * page. prefetch fetches the config and tries providers through P3rdInitCallback until a token is
 * obtained. finishLogin delivers the final result, drops the stored listener and in most cases
 * cancels the config request.
 */
package cn.m4399.operate.account.onekey.main;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AuthAccount;
import cn.m4399.operate.FileHasher;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginInfo;
import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.LoginRequest;
import cn.m4399.operate.OneKeyParams;
import cn.m4399.operate.Options;
import cn.m4399.operate.WebViewInterceptor;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

/**
 * 四合一登录逻辑处理入口。
 */
public class LoginFacade {
    /**
     * Computed once when the singleton is built, so it stays the same for the life of the process.
     */
    private final String sessionId = FileHasher.hash(String.valueOf(
            System.currentTimeMillis())).toUpperCase();
    private final ConfigRequester configRequester = new ConfigRequester();
    final ServiceSelector loginImplSelector = new ServiceSelector();
    /**
     * Set by LoginStartCallback when a login actually starts and cleared by finishLogin;
     * negotiateAccount reports its error to whatever is stored here.
     */
    LoginRequest loginListener;
    private OneKeyParams initConfig;
    private final OnekeyMain loginHelper = new OnekeyMain();

    private LoginFacade() {
    }

    public static LoginFacade getInstance() {
        return LoginFacade.InstanceHolder.instance;
    }

    public static String getSdkVersion() {
        return "2.5.0+70";
    }

    /**
     * Requires init to have run, since initConfig is null until then.
     */
    public String getAppId() {
        return initConfig.getAppId();
    }

    public void openLoginPage(Activity act, LoginRequest loginListener, LoginOptions
            loginOptions) {
        openAuthPage(act, loginListener, new DefaultInterceptor
                (), loginOptions);
    }

    public void negotiateAccount(AuthAccount accountInfo) {
        Logger.debug("======= Account Negotiation: %s", accountInfo);
        // No selected service means a preceding selection failed or none was made; the error then
        // goes to the stored listener, which finishLogin only logs if it is already null.
        if (loginImplSelector.getLoginImpl() == null) {
            finishLogin(loginListener, 100002, ResUtils.getString(
                    ResUtils.stringId("m4399_login_error_object_dead")));
        } else {
            // The chosen account's username is handed to the current service for its pre-login
            // step.
            loginImplSelector.getLoginImpl().preLogin(accountInfo.getUsername());
        }
    }

    /**
     * 登录结束。
     *
     * @param loginListener 登录结果返回监听。
     * @param code          返回结果码。
     * @param msg           需要返回的信息。
     */
    public static void finishLogin(LoginRequest loginListener, final
    long code,
                                   final String msg) {
        // The listener is notified before it is cleared, so a callback that reads getLoginListener
        // still sees it.
        if (loginListener != null) {
            loginListener.onResult(code, msg, null);

            LoginFacade facade = getInstance();
            facade.clearLoginListener();
            // Every code except 80200 and 80201 also cancels the pending config request.
            if (code != 80200 && code != 80201) {
                facade.configRequester.cancel();
            }
        } else {
            Logger.error("OnLoginFinishedListener invalid, maybe " +
                    "disposed, error code: %s", code);
        }
    }

    private boolean checkLoginArgs(Activity act,
                                   final LoginRequest loginListener,
                                   WebViewInterceptor interceptor, LoginOptions
                                           options) {
        // A null listener cannot receive the failure, so this case is only logged; every later
        // check reports through finishLogin with its own code (4, 1, 80103, 5).
        if (loginListener == null) {
            Logger.info("OnLoginFinishedListener invalid, error code: %s",
                    2);
            return false;
        }

        if (interceptor == null) {
            finishLogin(loginListener, 4L, ResUtils.getString(
                    ResUtils.stringId("m4399_login_error_invalid_negotiation")
            ));
            return false;
        }

        if (!ActivityUtils.isAlive(act)) {
            finishLogin(loginListener, 1L,
                    "'activity invalid: null or is finishing");
            return false;
        }

        if (!isInited()) {
            finishLogin(loginListener, 80103L, act
                    .getString(ResUtils.stringId("m4399_login_error_not_init"
                    )));
            return false;
        }

        // validate returns a string resource id describing the problem, with 0 meaning the group
        // is acceptable.
        final int permissionText = options.getPrivacyGroup().validate();
        if (permissionText != 0) {
            finishLogin(loginListener, 5L,
                    act.getString(permissionText));
            return false;
        }

        Logger.info("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    /**
     * 预先获取登录配置，并初始化当前运营商的登录服务。
     */
    public void prefetch(final LoginCallback loginListener) {
        if (!isInited()) {
            loginListener.onResult(80103, ResUtils.getString(ResUtils
                    .stringId("m4399_login_error_not_init")));
            return;
        }

        if (loginListener == null) {
            Logger.info("OnResultListener invalid, error code: %s", 2);
            return;
        }

        configRequester.request(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                if (result.success()) {
                    ClientConfig config = result.data();
                    // The config is recycled before provider selection begins, so loginWithConfig
                    // works on the recycled state.
                    config.recycle();
                    loginWithConfig(config, loginListener);
                } else {
                    loginListener.onResult(result.code(), result.message());
                }
            }
        });
    }

    final void loginWithConfig(ClientConfig config,
                               final LoginCallback loginListener) {
        // P3rdInitCallback moves on to the next provider and calls back into this method when a
        // service cannot be set up or cannot fetch a token.
        loginImplSelector.selectService(config, new
                P3rdInitCallback(this, config, loginListener));
    }

    /**
     * 登陆配置加载完成，并解析结束之后，在这里选择登陆服务的具体实现。
     */
    public void init(Options options, OneKeyParams config, final
    LoginCallback callback) {
        // Stored first so that isInited becomes true even if the config load below fails.
        initConfig = config;
        Logger.verbose("====== 1.0 Init SDK: %s, %s, %s", getSdkVersion
                (), options.isDebug(), config.getAppId());

        configRequester.load(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                if (result.success()) {
                    loginImplSelector.selectService(result.data(), new
                            ServiceSelector.ServiceCallback() {
                                @Override
                                public void onServiceSelected(long code,
                                                              String msg,
                                                              LoginImpl
                                                                      impl) {
                                    // Only the code and message of the selection reach the caller;
                                    // the chosen LoginImpl stays in loginImplSelector.
                                    callback.onResult(code, msg);
                                }
                            });
                } else {
                    callback.onResult(result.code(), result.message());
                }
            }
        });
    }

    /**
     * 仅仅是释放对 LoginListener 的引用。
     */
    public synchronized void clearLoginListener() {
        loginListener = null;
    }

    /**
     * 开启登录流程的实现。
     * <p>
     * 主流程由它启动，主要分为以下几个步骤：<br>
     * 1. 加载并解析登录配置；<br>
     * 2. 选择合适的登录服务；<br>
     * 3. 启动所选择登录服务代理类的登录流程。
     *
     * @param activity               上下文，仅仅限于 activity。
     * @param loginListener          返回的异步结果监听。
     * @param negotiationInterceptor 协商拦截器。
     * @param loginOptions           登录相关配置项。
     */
    public void openAuthPage(Activity activity,
                               LoginRequest loginListener,
                               WebViewInterceptor negotiationInterceptor,
                               LoginOptions loginOptions) {
        if (!checkLoginArgs(activity, loginListener, negotiationInterceptor,
                loginOptions)) {
            return;
        }

        // Validation passed, so the remaining steps run asynchronously from the config result
        // onward.
        configRequester.request(new ConfigLoginCallback(this, loginListener,
                activity, loginOptions, negotiationInterceptor));
    }

    public OnekeyMain getLoginHelper() {
        return loginHelper;
    }

    public LoginInfo getLoginInfo() {
        // When no service has been selected, a LoginInfo with code 80103 is returned instead of
        // null.
        return loginImplSelector.getLoginImpl() != null
                ? loginImplSelector.getLoginImpl().getError()
                : new LoginInfo(80103L, "UN", "");
    }

    public boolean isInited() {
        // Both the init parameters and the application context must be present.
        return initConfig != null && AppContext.context() != null;
    }

    public LoginImpl getCurrentLoginImpl() {
        return loginImplSelector.getLoginImpl();
    }

    public LoginRequest getLoginListener() {
        return loginListener;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and once, with thread safety from JVM class initialization.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final LoginFacade instance = new LoginFacade();

        private InstanceHolder() {
        }
    }
}
