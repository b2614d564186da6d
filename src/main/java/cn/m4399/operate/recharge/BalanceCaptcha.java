/*
 * Runs the follow-up to a balance query that the server flagged as unusual. It is shown by
 * BalanceResultHandler and reuses that handler's loader, activity and callback, so the original
 * caller is still answered.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;

class BalanceCaptcha extends OrderCaptcha {
    final BalanceResultHandler handler;

    BalanceCaptcha(BalanceResultHandler handler, Activity activity) {
        super(activity);
        this.handler = handler;
    }

    @Override
    protected void onCaptchaResult(int result) {
        // A result of 1 ends the query with a failed result carrying -1. Any other result sends
        // the same balance request again, and that request can raise another captcha.
        if (result == 1) {
            handler.callback.onResult(
                    new AlResult<>(
                            1, false,
                            ResUtils.stringId("m4399_ope_pay_captcha_msg_evaded"),
                            Double.valueOf(BalanceLoader.BalanceCache.INVALID_AMOUNT)));
        } else {
            handler.loader.requestBalance(handler.activity, handler.callback);
        }
    }
}
