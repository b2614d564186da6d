/*
 * Receives the agreement info queried by AccountLauncher.startLogin. When the query succeeds, it
 * shows an AgreementDialog whose answer goes to an AuthAgreementResultCallback holding this
 * object. Login can then resume with the same activity, action and consumer. When the query fails,
 * login starts at once.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.account.AgreementProtocol.AgreementInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class AuthAgreementCallback implements ResultCallback<AgreementInfo> {
    final Activity activity;
    final int action;
    /**
     * Raw ResultCallback; AuthAgreementResultCallback sends it a code 24 failure when the
     * agreement is refused.
     */
    final ResultCallback consumer;

    AuthAgreementCallback(Activity activity, int action, ResultCallback consumer) {
        this.activity = activity;
        this.action = action;
        this.consumer = consumer;
    }

    @Override
    public void onResult(AlResult<AgreementInfo> result) {
        if (result.success()) {
            AgreementDialog dialog = new AgreementDialog(activity, result.data(),
                    new AuthAgreementResultCallback(this));
            dialog.show();
        } else {
            LoginManager.getInstance().login(activity, action, consumer);
        }
    }
}
