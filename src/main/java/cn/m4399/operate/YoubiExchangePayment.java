/*
 * Exchange variant of the base payment flow. It refuses orders the current balance cannot cover,
 * sends its request with ac=exchange and requires an ordernum in the response. It then judges the
 * result with the status parser for code "0".
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * Payment by youbi exchange.
 */
class YoubiExchangePayment extends BasePay {
    @Override
    protected Map<String, String> extraParams() {
        return new ChainedMap<String, String>()
                .chain("ac", "exchange");
    }

    @Override
    protected AlResult<Void> checkInput(PayOrderInfo order) {
        // A balance equal to the payable amount passes; only a strictly smaller balance fails,
        // with code 3.
        if (RechargeManager.getInstance().getBalance() < orderInfo().getPayableAmount()) {
            return new AlResult<>(3, false, ResUtils.stringId(
                    "m4399_ope_pay_impl_youbi_not_affordable"));
        }

        return AlResult.OK;
    }

    @Override
    protected boolean isValidOrder(JSONObject json) {
        return new ResponseChecker().require("ordernum").check(json);
    }

    @Override
    protected void onOrderCreated(FragmentActivity activity, JSONObject json,
                                  ResultCallback<PayStatus> listener) {
        // The creation response itself is parsed: stat "success" with order_stat "1" succeeds, an
        // error stat fails, and any other stat stays pending.
        listener.onResult(toStatus(StatusParsers.forCode("0").parse(json)));
    }
}
