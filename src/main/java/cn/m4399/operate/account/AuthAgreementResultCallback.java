/*
 * Handles the AgreementDialog answer for startLogin. Acceptance resumes LoginManager.login with
 * the stored arguments, and code 5 from "kill_process" exits the app. Anything else, such as the
 * code 1 refusal, reaches the consumer as a code 24 failure with the same message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;

class AuthAgreementResultCallback implements ResultCallback<Void> {
    final AuthAgreementCallback outer;

    AuthAgreementResultCallback(AuthAgreementCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            LoginManager.getInstance().login(outer.activity, outer.action, outer.consumer);
        } else if (result.code() == 5) {
            // Uses the tracker's current activity rather than outer.activity.
            AppUtils.exitApp(ActivityTracker.getInstance().getActivity());
        } else {
            // Disagree user agreement caught.
            outer.consumer.onResult(new AlResult<>(24, false, result.message()));
        }
    }
}
