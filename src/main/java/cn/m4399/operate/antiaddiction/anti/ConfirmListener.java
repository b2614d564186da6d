/*
 * The confirm button of the minor prompt, which passes the fields kept by RealNameCallback on to
 * RealNameAuth.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.content.DialogInterface;

/**
 * The minor prompt's confirm button: the real name is submitted, and the prompt closes with the
 * answer.
 */
class ConfirmListener implements DialogInterface.OnClickListener {
    private final RealNameCallback prompt;

    ConfirmListener(RealNameCallback prompt) {
        this.prompt = prompt;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(DialogInterface dialog, int which) {
        // The clicked prompt dialog is passed along with the info dialog, so RealNameAuth receives
        // both dialogs and the callback.
        RealNameAuth.verifyRealName(prompt.activity, prompt.realName, prompt.idNumber, prompt.infoDialog, dialog,
                prompt.callback);
    }
}
