/*
 * Turns the AgreementDialog answer for startLoginWithRetry into the next step. Acceptance resumes
 * switchAccount with the arguments stored in outer, and code 5 exits the app. Any other answer
 * reaches the consumer as a code 24 failure carrying the dialog's message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;

class AuthAgreementPairResultCallback implements ResultCallback<Void> {
    final AuthAgreementPairCallback outer;

    AuthAgreementPairResultCallback(AuthAgreementPairCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            LoginManager.getInstance().switchAccount(outer.activity, outer.action, outer.consumer, outer.retryConsume);
        } else if (result.code() == 5) {
            // Exits through ActivityTracker's current activity, not the activity stored in outer.
            AppUtils.exitApp(ActivityTracker.getInstance().getActivity());
        } else {
            // Disagree user agreement caught.
            outer.consumer.onResult(new AlResult<>(24, false, result.message()));
        }
    }
}
