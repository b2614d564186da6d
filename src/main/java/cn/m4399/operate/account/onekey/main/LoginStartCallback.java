/*
 * Continues an auth-page request once a login service has been chosen: on success it records the
 * request as the facade's current listener and opens the service's login page with the saved
 * activity, config, options and interceptor; on failure it reports straight to the request.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.support.AlResult;

class LoginStartCallback implements ServiceSelector.ServiceCallback {
    final ConfigLoginCallback configLoginCallback;
    final AlResult result;

    LoginStartCallback(ConfigLoginCallback configLoginCallback,
                       AlResult result) {
        this.configLoginCallback = configLoginCallback;
        this.result = result;
    }

    @Override
    public void onServiceSelected(long code, String msg, LoginImpl impl) {
        if (code == 0 && impl != null) {
            // Stored before the login page opens so later steps such as negotiateAccount and
            // finishLogin can reach this request.
            configLoginCallback.loginFacade.loginListener =
                    configLoginCallback.loginRequest;
            impl.loginWithActivity(configLoginCallback.activity,
                    (ClientConfig) result.data(), configLoginCallback.options,
                    configLoginCallback.loginRequest,
                    configLoginCallback.interceptor);
        } else {
            // Reported directly, not via finishLogin, so the facade's listener is left as it was
            // and the config request is not cancelled.
            configLoginCallback.loginRequest.onResult(code, msg, null);
        }
    }
}
