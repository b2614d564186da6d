/*
 * Checks, in a fixed order, what must hold before a verification starts or a result is submitted,
 * returning AlResult.OK or the first failure with code 430 and a string resource id.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;

/**
 * What must hold before a verification starts or a result is submitted; code 430 when it does not.
 */
class FaceVerifyStarter {
    static final int CODE_PRECONDITION = 430;

    AlResult<Void> checkStart(Activity activity, FaceVerifyConfig config, FaceVerifyParams params) {
        // The activity is checked first, so a dead activity with a null config reports
        // fv_error_activity, not fv_error_not_init.
        if (!ActivityUtils.isAlive(activity)) {
            return new AlResult<>(CODE_PRECONDITION, false, ResUtils.stringId("fv_error_activity"));
        }
        if (config == null) {
            return new AlResult<>(CODE_PRECONDITION, false, ResUtils.stringId("fv_error_not_init"));
        }
        // Null params and an empty id number or name all give the same fv_error_params message.
        if (params == null || TextUtils.isEmpty(params.idNo) || TextUtils.isEmpty(params.idName)) {
            return new AlResult<>(CODE_PRECONDITION, false, ResUtils.stringId("fv_error_params"));
        }
        return AlResult.OK;
    }

    AlResult<Void> checkSubmit(FaceVerifyConfig config, String orderNo) {
        if (config == null) {
            return new AlResult<>(CODE_PRECONDITION, false, ResUtils.stringId("fv_error_not_init"));
        }
        // Runs only once the config is present, so a null config with an empty order reports
        // fv_error_not_init.
        if (TextUtils.isEmpty(orderNo)) {
            return new AlResult<>(CODE_PRECONDITION, false, ResUtils.stringId("fv_error_params"));
        }
        return AlResult.OK;
    }
}
