/*
 * Used by AccountLauncher.startLoginWithRetry: a successful agreement query shows an
 * AgreementDialog answered through AuthAgreementPairResultCallback, and a failed one goes straight
 * to LoginManager.switchAccount. The fields are kept so that callback can resume the switch with
 * the same activity, action, consumer and retry callback.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.account.AgreementProtocol.AgreementInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class AuthAgreementPairCallback implements ResultCallback<AgreementInfo> {
    final Activity activity;
    final int action;
    final ResultCallback consumer;
    /**
     * Passed unchanged to switchAccount; this class never calls it.
     */
    final ResultCallback retryConsume;

    AuthAgreementPairCallback(Activity activity, int action, ResultCallback consumer, ResultCallback retryConsume) {
        this.activity = activity;
        this.action = action;
        this.consumer = consumer;
        this.retryConsume = retryConsume;
    }

    @Override
    public void onResult(AlResult<AgreementInfo> result) {
        if (result.success()) {
            AgreementDialog dialog = new AgreementDialog(activity, result.data(),
                    new AuthAgreementPairResultCallback(this));
            dialog.show();
        } else {
            LoginManager.getInstance().switchAccount(activity, action, consumer, retryConsume);
        }
    }
}
