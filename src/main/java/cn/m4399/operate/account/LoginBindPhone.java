/*
 * Reports the phone step's outcome at once, on the caller's thread: OK while the activity is
 * alive, BAD once it is gone.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * The login's phone step, before the login is confirmed: it goes on (code 0) while the game's
 * activity is there; binding a phone itself is asked for elsewhere (OperateApi.bindPhone).
 */
class LoginBindPhone {

    static void start(Activity activity, ResultCallback<Void> callback) {
        callback.onResult(ActivityUtils.isAlive(activity) ? AlResult.OK : AlResult.BAD);
    }
}
