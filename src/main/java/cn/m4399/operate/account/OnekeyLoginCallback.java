/*
 * Ends the one-key info request started by LoginStepCallback. On success it shows the quick login
 * with listeners for the primary and secondary links. On failure it calls
 * LoginManager.handleOauthResult with code 26 and no data, which reports a failed login. The
 * loader is dismissed either way.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.account.onekey.main.OnekeyMain;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class OnekeyLoginCallback implements ResultCallback<OnekeyMain.OnekeyResult> {
    final LoginStepCallback step;

    OnekeyLoginCallback(LoginStepCallback step) {
        this.step = step;
    }

    @Override
    public void onResult(AlResult<OnekeyMain.OnekeyResult> result) {
        if (result.success()) {
            OnekeyMain.OnekeyResult onekeyResult = result.data();
            step.loginFlow.quickLogin(step.activity, step.createClickListener(onekeyResult.primaryLink),
                    step.createClickListener(onekeyResult.secondaryLink));
        } else {
            step.manager.handleOauthResult(new AlResult<OauthModel>(26, false,
                    result.message()));
        }
        step.manager.dismissDialog(step.activity, step.dialog);
    }
}
