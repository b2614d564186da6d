/*
 * Second stage of the URL check: it takes the backup URL's validation result and gives the
 * original caller either the backup URL as success or error code 23 with a localized message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

class BackupValidateCallback implements ResultCallback<Void> {
    final UrlValidateCallback outer;

    BackupValidateCallback(UrlValidateCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            outer.callback.onResult(new AlResult<>(AlResult.OK, outer.backupUrl));
        } else {
            outer.callback.onResult(new AlResult<String>(23, false,
                    ResUtils.getString("m4399_ope_account_url_error")));
        }
    }
}
