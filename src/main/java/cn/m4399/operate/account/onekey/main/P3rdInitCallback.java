/*
 * Drives provider fallback for prefetch: once a service is selected it asks that service for a
 * token, and whenever selection or token fetch fails it advances the config to the next provider
 * and restarts selection with the same callback, until one succeeds or the providers run out.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.support.Logger;

class P3rdInitCallback implements ServiceSelector.ServiceCallback {
    final LoginFacade loginFacade;
    final ClientConfig config;
    final LoginCallback callback;

    P3rdInitCallback(LoginFacade loginFacade, ClientConfig config,
                     LoginCallback callback) {
        this.loginFacade = loginFacade;
        this.config = config;
        this.callback = callback;
    }

    /**
     * Mutates the shared config with nextP3rd before retrying, so each retry sees the next
     * provider; when none remain, the code and message of the latest failure reach the caller.
     */
    final void retryOrFail(long code, String msg) {
        if (config.hasNextP3rd()) {
            Logger.info("/=/=/=/======== WARING: retry more p3rd" +
                    "....");
            config.nextP3rd();
            loginFacade.loginWithConfig(config, callback);
        } else {
            callback.onResult(code, msg);
        }
    }

    @Override
    public void onServiceSelected(long code, String msg, LoginImpl impl) {
        Logger.debug("====== 2.0 Login-%s canSupport? %s, %s", (impl ==
                null ? "None" : impl.getName()), code, msg);
        if (code == 0 && impl != null) {
            Logger.error("////// %s cannot supply, has next p3rd? %s", impl
                    .getName(), config.hasNextP3rd());
            // The token outcome decides whether to finish or fall back, through P3rdRetryListener.
            impl.fetchToken(new P3rdRetryListener(this));
        } else {
            Logger.error("////// cannot support service, has next p3rd? %s",
                    config.hasNextP3rd());
            retryOrFail(code, msg);
        }
    }
}
