/*
 * Validates a recharge request before it starts and reports the first failing check through
 * RechargeManager.notifyResult. canRecharge chains the checks with short-circuit AND, so each call
 * sends at most one report. The order is: activity alive, pay config present, user valid, order
 * fields, SDK initialized.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.Order;
import cn.m4399.operate.RechargeConfig;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;

class PayChecker {
    /**
     * Inclusive bounds on order money.
     */
    private static final int MONEY_MIN = 1;
    private static final int MONEY_MAX = 50000;

    /**
     * Failures from these helpers use code 5. checkUser reports code 7 instead.
     */
    private void reportErrorCode(int errorId) {
        RechargeManager.getInstance().notifyResult(
                new AlResult<Void>(5, false, errorId));
    }

    private void reportErrorMessage(String message) {
        RechargeManager.getInstance().notifyResult(
                new AlResult<Void>(5, false, message));
    }

    private boolean checkInitialized() {
        if (ActivityTracker.getInstance().isInited()) {
            return true;
        }

        reportErrorCode(ResUtils.stringId("m4399_login_error_not_init"));
        return false;
    }

    private boolean checkActivity(Activity activity) {
        if (ActivityUtils.isAlive(activity)) {
            return true;
        }

        reportErrorMessage("Activity invalid, ignore recharge call this time");
        return false;
    }

    private boolean checkOrder(Order order) {
        // mark.
        String mark = order.mark();
        // Calls length() on the mark, so the order must carry a non-null mark.
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            reportErrorMessage(
                    ResUtils.getString(ResUtils.stringId("m4399_ope_pay_error_mark_length_exceed")));
            return false;
        }
        // Every character must appear in MARK_CHARSETS. The first one that does not is named in
        // the message.
        for (int i = 0; i < mark.length(); i++) {
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                reportErrorMessage(
                        ResUtils.format(ResUtils.stringId("m4399_ope_pay_error_mark_contains_illegal_char"),
                                new Object[]{mark.charAt(i)})
                );
                return false;
            }
        }

        // money.
        int money = order.money();
        // Example: 0 and 50001 are rejected, while 1 and 50000 pass.
        if (money < MONEY_MIN || money > MONEY_MAX) {
            reportErrorCode(ResUtils.stringId("m4399_ope_pay_error_money_exceed_limit"));
            return false;
        }

        // commodity.
        String commodity = order.commodity();
        if (!TextUtils.isEmpty(commodity)) {
            // Two bytes for each char.
            if (commodity.length() * 2 > 64) {
                reportErrorCode(ResUtils.stringId("m4399_ope_pay_error_commodity_length_exceed"));
                return false;
            }
        }

        return true;
    }

    private boolean checkPayConfig(RechargeConfig config) {
        if (config != null && !config.isEmpty()) {
            return true;
        }

        reportErrorCode(ResUtils.stringId("m4399_ope_init_pay_config_error"));
        return false;
    }

    private boolean checkUser() {
        if (ActivityTracker.getInstance().getUser().isValid()) {
            return true;
        }

        RechargeManager.getInstance().notifyResult(
                new AlResult<Void>(7, false,
                        ResUtils.stringId("m4399_ope_user_invalid")));
        return false;
    }

    /**
     * Initialization is checked last, so when the activity is also dead, only the activity error
     * is reported.
     */
    boolean canRecharge(Order order, RechargeConfig config, Activity activity) {
        return checkActivity(activity) && checkPayConfig(config) && checkUser()
                && checkOrder(order) && checkInitialized();
    }
}
