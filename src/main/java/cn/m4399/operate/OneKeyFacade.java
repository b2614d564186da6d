package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.LoginFacade;

/**
 * Static entry points that all go to the LoginFacade singleton, so its single instance holds the
 * login state.
 * <p>
 * The one-key login, in the order a caller uses it (QuickLoginFlow):
 * {@link #init(Options, OneKeyParams, LoginCallback)} loads the game's one-key settings and
 * prepares the SIM operator's service; {@link #checkSupport(LoginCallback)} answers 0 when a
 * service can sign in this SIM's number (it tries the next provider on failure);
 * {@link #login(Activity, LoginRequest, WebViewInterceptor, LoginOptions)} opens the operator's
 * auth page and answers the request with the account, or asks the interceptor
 * ({@link WebViewInterceptor#onAccountChoose}) when the number has several accounts.
 */
public class OneKeyFacade {
    public static void close() {
        LoginFacade.getInstance().clearLoginListener();
    }

    /**
     * Opens the auth page with default LoginOptions.
     */
    public static void openAuthPage(Activity activity, LoginRequest request,
                                    WebViewInterceptor interceptor) {
        LoginFacade.getInstance().openAuthPage(activity, request,
                interceptor, new LoginOptions());
    }

    /**
     * Same as openAuthPage, but with options supplied by the caller.
     */
    public static void login(Activity activity, LoginRequest request,
                                               WebViewInterceptor interceptor,
                                               LoginOptions options) {
        LoginFacade.getInstance().openAuthPage(activity, request, interceptor, options);
    }

    public static void openLoginPage(Activity activity, LoginRequest request, LoginOptions option) {
        LoginFacade.getInstance().openLoginPage(activity, request, option);
    }

    public static void checkSupport(LoginCallback callback) {
        LoginFacade.getInstance().prefetch(callback);
    }

    public static void init(Options options, OneKeyParams params, LoginCallback loginCallback) {
        LoginFacade.getInstance().init(options, params, loginCallback);
    }

    public static LoginInfo getLoginInfo() {
        return LoginFacade.getInstance().getLoginInfo();
    }

    public static String getVersion() {
        // The version is read statically, so it can be called before init.
        return LoginFacade.getSdkVersion();
    }

    public static boolean isReady() {
        return LoginFacade.getInstance().isInited();
    }
}
