/*
 * First stage of the URL check. A passing main URL goes to the caller as success with mainUrl. A
 * failure starts a HEAD check of backupUrl, and BackupValidateCallback reports that result.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class UrlValidateCallback implements ResultCallback<Void> {
    final LoginWebRequester owner;
    final ResultCallback<String> callback;
    final String mainUrl;
    final String backupUrl;

    UrlValidateCallback(LoginWebRequester owner, ResultCallback<String> callback,
                        String mainUrl, String backupUrl) {
        this.owner = owner;
        this.callback = callback;
        this.mainUrl = mainUrl;
        this.backupUrl = backupUrl;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            callback.onResult(new AlResult<>(AlResult.OK, mainUrl));
        } else {
            // Passing this lets the backup stage reach the same caller and backupUrl.
            owner.validateUrl("login.web.validate_backup", backupUrl,
                    new BackupValidateCallback(this));
        }
    }
}
