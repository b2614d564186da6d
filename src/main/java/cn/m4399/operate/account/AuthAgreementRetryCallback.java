/*
 * Used by AccountLauncher.startAlternateLogin: after a successful agreement query an
 * AgreementDialog is shown and its answer goes to AuthAgreementRetryResultCallback. If the query
 * fails, the flow goes straight to LoginManager.switchAccountDirect with the same activity, action
 * and consumer.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.account.AgreementProtocol.AgreementInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class AuthAgreementRetryCallback implements ResultCallback<AgreementInfo> {
    final Activity activity;
    final int action;
    final ResultCallback consumer;

    AuthAgreementRetryCallback(Activity activity, int action, ResultCallback consumer) {
        this.activity = activity;
        this.action = action;
        this.consumer = consumer;
    }

    @Override
    public void onResult(AlResult<AgreementInfo> result) {
        if (result.success()) {
            AgreementDialog dialog = new AgreementDialog(activity, result.data(),
                    new AuthAgreementRetryResultCallback(this));
            dialog.show();
        } else {
            LoginManager.getInstance().switchAccountDirect(activity, action, consumer);
        }
    }
}
