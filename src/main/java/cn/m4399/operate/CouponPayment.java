/*
 * Coupon variant of the base payment flow. It adds coupon-specific request fields and accepts a
 * created order only if the response has an "order" field. It then reports success straight to the
 * listener.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * Payment of coupon.
 */
public class CouponPayment extends BasePay {
    private String payType;

    @Override
    protected Map<String, String> extraParams() {
        PayOrderInfo payOrderInfo = orderInfo();

        // pay_type is whatever setPayType last stored; if setPayType was never called, the entry
        // is null.
        return new ChainedMap<String, String>()
                .chain("ac", "coupon")
                .chain("use_money", String.valueOf(payOrderInfo.order.money()))
                .chain("pay_type", payType)
                .chain("coupon_id", payOrderInfo.couponId());
    }

    @Override
    protected boolean isValidOrder(JSONObject json) {
        return new ResponseChecker().require("order").check(json);
    }

    @Override
    protected void onOrderCreated(FragmentActivity activity, JSONObject json,
                                  ResultCallback<PayStatus> listener) {
        // The response body is not read any further here; a success result with code 0 is reported
        // right away.
        listener.onResult(toStatus(new AlResult<Void>(0, true,
                ResUtils.stringId("m4399_ope_pay_status_success_details"))));
    }

    public void setPayType(String bankCode) {
        this.payType = bankCode;
    }
}
