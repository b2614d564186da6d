/*
 * Fetches and caches the pre-login state for the one-key channel. requestPreLogin asks the auth
 * helper to prefetch with the stored config and replaces preLoginState with the parsed result. It
 * logs a timed event on success or an error event otherwise, then calls the given listener.
 * preLogin must run first, because it stores the clientConfig that every later request reads.
 * ensurePreLogin reuses a successful state and requests again otherwise; resetToken drops the
 * state and prefetches anew.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONObject;

class CmUnionPreLogin {
    ClientConfig clientConfig;
    PreLoginStatus preLoginState;

    private static final int TIMEOUT = 111;

    private void requestPreLogin(final AuthResultListener callback) {
        // The timer starts before prefetch, so the cost reported on success covers the whole
        // request.
        final StatEvent event = new StatEvent().setFilter("cmcc", clientConfig.cmId())
                .setAction("pre_login").markStart();
        final String mnc = MNC.value();
        CmUnionLoginService.createLoginHelper().prefetch(clientConfig.cmId(), clientConfig.cmKey(), new AuthResultListener() {
            @Override
            public void onAuthResult(int code, JSONObject result) {
                // Stored before the listener runs, so listeners read the new state through
                // preLoginState and isPreLoginValid.
                preLoginState = PreLoginStatus.fromJson(result);
                if (preLoginState.isSuccess()) {
                    event.reportWithCost();
                } else {
                    EventLogger.log(new EventBuilder()
                            .setAction("pre_login")
                            .put("p3rdErr", result)
                            .setSdk("cmcc", "5.9.3", mnc, clientConfig.cmId())
                            .build());
                }

                callback.onAuthResult(code, result);
            }
        }, TIMEOUT);
    }

    private boolean isPreLoginValid() {
        return preLoginState != null && preLoginState.isSuccess();
    }

    /**
     * Reads preLoginState directly, so it needs a state set by an earlier request.
     */
    LoginInfo createResult() {
        return new LoginInfo(preLoginState.resultCode, preLoginState.desc, "");
    }

    void preLogin(ClientConfig config, final LoginCallback callback) {
        clientConfig = config;
        requestPreLogin(new AuthResultListener() {
            @Override
            public void onAuthResult(int code, JSONObject result) {
                Logger.debug("====== 1.2 Pre-Login CmUnion SDK: %s", isPreLoginValid());
                Logger.trace("****** 1.2 Pre-Login CmUnion SDK: %s", result);

                // Passes on the parsed result code and description, not the raw code from the
                // helper.
                callback.onResult(preLoginState.resultCode, preLoginState.desc);
            }
        });
    }

    void ensurePreLogin(final ResultCallback<PreLoginStatus> callback) {
        if (isPreLoginValid()) {
            Logger.info("====== 2.1.0 CmUnion use current preLogin state");
            // A cached successful state answers with OK at once, without a new request.
            callback.onResult(new AlResult<PreLoginStatus>(AlResult.OK));
        } else {
            requestPreLogin(new AuthResultListener() {
                @Override
                public void onAuthResult(int code, JSONObject result) {
                    Logger.debug("====== 2.1.1 CmUnion preLogin now: %s", isPreLoginValid());
                    Logger.trace("****** 2.1.1 CmUnion preLogin now: %s", result);

                    // The result's success follows isPreLoginValid, while its code and description
                    // come from the new state.
                    callback.onResult(new AlResult<>(preLoginState.resultCode, isPreLoginValid(), preLoginState.desc));
                }
            });
        }
    }

    /**
     * Reset the pre-login state and request a new token.
     */
    void resetToken() {
        // The old state is dropped before the request, and the listener below only logs, so the
        // new state is simply kept for later calls.
        preLoginState = PreLoginStatus.fromJson(new JSONObject());
        requestPreLogin(new AuthResultListener() {
            @Override
            public void onAuthResult(int code, JSONObject result) {
                Logger.debug("====== 5.0 CmUnion reset token: %s", isPreLoginValid());
                Logger.trace("****** 5.0 CmUnion reset token: %s", result);
            }
        });
    }
}
