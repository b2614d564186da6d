/*
 * On a click, switches from the one-key login to the web login, using the fields of the
 * LoginStepCallback it was given.
 */
package cn.m4399.operate.account;

import android.view.View;

import cn.m4399.operate.OneKeyFacade;

/**
 * An extra button of the one-key auth page: it leaves the one-key login, whose result is no
 * longer wanted, for the web login at the button's link.
 */
class StepClickListener implements View.OnClickListener {
    private final LoginStepCallback step;
    private final String link;

    StepClickListener(LoginStepCallback step, String link) {
        this.step = step;
        this.link = link;
    }

    @Override
    public void onClick(View v) {
        // Closes one-key first, then opens the web login with the button's link as the main page
        // and the model's backup URL.
        OneKeyFacade.close();
        step.manager.loginViaWeb(step.activity, step.dialog, link, step.model.webBackupUrl,
                step.webRequester);
    }
}
