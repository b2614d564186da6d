/*
 * Maps the numeric code of a login AlResult onto yes/no questions used by the login flow. Each
 * check reads the code on its own, so one result can satisfy several: a result with success false
 * and code 200 counts as both OK and failed.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.LoginData;
import cn.m4399.operate.support.AlResult;

public class AccountResults {

    public static void finishLogin() {
        // Login completion goes through LoginManager's phone-binding step before finishing.
        LoginManager.getInstance().bindPhoneThenFinish();
    }

    public static boolean isReauthRequired(AlResult<LoginData> result) {
        return result.code() == 203;
    }

    public static boolean isLoginOk(AlResult<LoginData> result) {
        int code = result.code();

        if (code == 100 || code == 200) {
            return true;
        }
        return false;
    }

    public static boolean isLoginFailed(AlResult<LoginData> result) {
        int code = result.code();

        if (!result.success()
                || code == 401 || code == 402 || code == 403) {
            return true;
        }
        return false;
    }

    public static boolean isAuthorized(AlResult<LoginData> result) {
        int code = result.code();

        // Accepts the two login-OK codes plus 201 and 202, so every result that passes isLoginOk
        // also passes isAuthorized.
        if (code == 100 || code == 200
                || code == 201 || code == 202) {
            return true;
        }
        return false;
    }

    public static boolean hasUserInfo(AlResult<LoginData> result) {
        // result.data() must be non-null, because its userInfo field is read directly.
        return result.data().userInfo != null;
    }

}
