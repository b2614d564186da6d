/*
 * Turns one status answer into a payment result and names the result for a timed-out inquiry; the
 * shared SUCCESS and PENDING results are defined here.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;

import org.json.JSONObject;

/**
 * Reads an order's status JSON (stat, upstat, order_stat) as the result of its payment.
 */
public interface OrderStatusParser {
    AlResult<Void> SUCCESS = new AlResult<>(0, true,
            ResUtils.stringId("m4399_ope_pay_status_success_details"));
    /**
     * Not settled yet: the order is still being paid.
     */
    AlResult<Void> PENDING = new AlResult<>(2, true,
            ResUtils.stringId("m4399_ope_pay_status_processing_details"));

    /**
     * PENDING's code 2 is not final for InquiryTask, so returning it keeps the inquiry going;
     * SUCCESS's code 0 ends it.
     */
    AlResult<Void> parse(JSONObject json);

    /**
     * The result when the inquiry gave up before the order settled.
     */
    AlResult<Void> onTimeout();
}
