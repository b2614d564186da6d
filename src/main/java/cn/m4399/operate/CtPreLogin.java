/*
 * Runs the China Telecom SDK pre-login and keeps its parsed outcome in preLoginState, which
 * getLoginInfo and the callbacks read. Every entry point goes through doPreLogin, which replaces
 * the state and reports a stat event before calling its listener. checkPreLogin reuses a
 * successful state instead of requesting again, and resetPreLogin clears the state and requests
 * afresh. startPreLogin also records the phone used in event reports.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

class CtPreLogin {
    private final CtSetting ctSetting = new CtSetting(5 * 1000, 5 * 1000, 10 * 1000);

    private CtUnionData preLoginState = new CtUnionData();
    /**
     * Null until startPreLogin sets it, yet doPreLogin uses it in its stat filter and failure log
     * either way.
     */
    private String phone;

    private boolean isPreLoginSuccess() {
        return preLoginState.isSuccess();
    }

    public LoginInfo getLoginInfo() {
        return new LoginInfo(preLoginState.resultCode, preLoginState.accessCode, "");
    }

    void doPreLogin(final ResultListener listener) {
        final StatEvent event = new StatEvent()
                .setFilter("tianyi", phone)
                .setAction("pre_login").markStart();
        // Read when the request starts, so a failure log carries the network code of that moment.
        final String mnc = MNC.value();
        CtAuth.getInstance().requestPreLogin(ctSetting, new ResultListener() {
            @Override
            public void onResult(String result) {
                // The state is replaced before the listener runs, so every caller's listener reads
                // the fresh result.
                preLoginState = CtUnionData.parse(result);
                if (preLoginState.isSuccess()) {
                    // Success reports the time elapsed since markStart; failure logs the raw SDK
                    // string instead.
                    event.reportWithCost();
                } else {
                    EventLogger.log(new EventBuilder()
                            .setAction("pre_login")
                            .put("p3rdErr", result)
                            .setSdk("tianyi", "3.8.12", mnc, phone).build());
                }

                listener.onResult(result);
            }
        });
    }

    void checkPreLogin(final ResultCallback<CtUnionData> callback) {
        if (isPreLoginSuccess()) {
            Logger.info("====== 2.1.0 Ct SDK use current preLogin state");
            // A cached success is answered with a bare OK result that carries no data.
            callback.onResult(new AlResult<CtUnionData>(AlResult.OK));
            return;
        }

        doPreLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.debug("====== 2.1.1 Ct SDK preLogin: %s", isPreLoginSuccess());
                Logger.verbose("****** 2.1.1 Ct SDK preLogin: %s", result);

                callback.onResult(new AlResult<CtUnionData>(
                        preLoginState.resultCode,
                        isPreLoginSuccess(),
                        preLoginState.getMessage()));
            }
        });
    }

    void startPreLogin(String phone, final LoginCallback callback) {
        this.phone = phone;
        doPreLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.debug("====== 1.2 Pre-Login Ct SDK: %s", isPreLoginSuccess());
                Logger.verbose("****** 1.2 Pre-Login Ct SDK: %s", result);

                callback.onResult(preLoginState.resultCode, preLoginState.getMessage());
            }
        });
    }

    void resetPreLogin() {
        // reset status.
        preLoginState = new CtUnionData();

        doPreLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.debug("====== 3.4: reset Ct SDK pre-login status: %s", preLoginState.isSuccess());
                Logger.verbose("====== 3.4: reset Ct SDK pre-login status: %s", preLoginState);
            }
        });
    }
}
