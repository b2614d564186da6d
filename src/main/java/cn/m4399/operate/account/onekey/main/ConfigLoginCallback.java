/*
 * Receives the fetched client config for an auth-page request: on success it asks the facade's
 * service selector for a login service and hands over to LoginStartCallback, on failure it ends
 * the login with the config error.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.LoginRequest;
import cn.m4399.operate.WebViewInterceptor;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class ConfigLoginCallback implements ResultCallback<ClientConfig> {
    /**
     * Fields hold everything LoginStartCallback needs to start the selected service, so they are
     * package-visible and read from there.
     */
    final LoginFacade loginFacade;
    final LoginRequest loginRequest;
    final Activity activity;
    final LoginOptions options;
    final WebViewInterceptor interceptor;

    ConfigLoginCallback(LoginFacade loginFacade, LoginRequest loginRequest,
                        Activity activity, LoginOptions options,
                        WebViewInterceptor interceptor) {
        this.loginFacade = loginFacade;
        this.loginRequest = loginRequest;
        this.activity = activity;
        this.options = options;
        this.interceptor = interceptor;
    }

    @Override
    public void onResult(AlResult<ClientConfig> result) {
        if (result.success()) {
            // The whole result, not just its data, goes to LoginStartCallback, which later casts
            // result.data() back to ClientConfig.
            loginFacade.loginImplSelector.selectService(result.data(), new
                    LoginStartCallback(this, result));
        } else {
            // Routing through finishLogin clears the facade's listener and cancels the config
            // request for this failure code.
            LoginFacade.finishLogin(loginRequest, result.code(), result
                    .message());
        }
    }
}
