/*
 * Continues the quick-login path after QuickLoginFlow's switch check, carrying the manager, flow,
 * activity, loader, oauth model and requester from LoginManager.startVerification. A passed check
 * fetches one-key info and hands itself to OnekeyLoginCallback. A failed check falls back to web
 * login with the model's URLs, which also dismisses the loader. createClickListener pairs an
 * action string with this step in a StepClickListener.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class LoginStepCallback implements ResultCallback<Void> {
    final LoginManager manager;
    final QuickLoginFlow loginFlow;
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;
    final LoginWebRequester webRequester;

    LoginStepCallback(LoginManager manager, QuickLoginFlow loginFlow, Activity activity,
            Dialog dialog, OauthModel model, LoginWebRequester webRequester) {
        this.manager = manager;
        this.loginFlow = loginFlow;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.webRequester = webRequester;
    }

    View.OnClickListener createClickListener(String act) {
        return new StepClickListener(this, act);
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            loginFlow.fetchOneKeyInfo(new OnekeyLoginCallback(this));
        } else {
            manager.loginViaWeb(activity, dialog, model.webMainUrl, model.webBackupUrl,
                    webRequester);
        }
    }
}
