/*
 * Runs one payment. It checks input, submits the order with extra fields, validates the server's
 * answer, stores the order id and sign, then lets the subclass pay. PayFlow.begin and PayFlow.end
 * bracket the whole run. Every ending goes through one wrapper that closes the progress dialog and
 * ends the flow before the caller hears the status. Subclasses use the protected helpers for
 * status codes, result polling and error reports.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.post.OrderSubmitter;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One way to pay: checks what the player typed, submits the order to the pay server (with the
 * channel's own fields) and, once the server made it, pays it the channel's way. The result comes
 * back once, as a PayStatus.
 */
public abstract class BasePay {
    /**
     * The order of the running payment. It is set at the start of pay, and orderInfo and
     * queryResult read it later.
     */
    private PayOrderInfo order;
    /**
     * The progress dialog shown while the order is submitted. It is null when none is showing.
     */
    private ProgressDialog processing;

    /**
     * The way to pay of a channel id, or null for a channel this SDK cannot pay with.
     */
    static BasePay create(String channelId) {
        // The ids are checked in this order, so 77, 54, 55 and 0 never reach TextChecks.isSpecial.
        // Any id no branch matches gives null.
        if ("77".equals(channelId)) {
            return new AliPayChannel();
        }
        if ("54".equals(channelId) || "55".equals(channelId)) {
            return new WechatH5Pay();
        }
        if (TextChecks.isSpecial(channelId)) {
            return new CardPayProcessor();
        }
        if ("0".equals(channelId)) {
            return new YoubiExchangePayment();
        }
        return null;
    }

    /**
     * Fields of this way to pay sent with the order; they replace the common ones.
     */
    protected Map<String, String> extraParams() {
        // An empty map by default, so only the common order fields are sent.
        return new HashMap<>();
    }

    /**
     * Checked before the order is submitted; a failure ends the payment with it.
     */
    protected AlResult<Void> checkInput(PayOrderInfo order) {
        // By default every input passes.
        return AlResult.OK;
    }

    /**
     * The made order has what this way to pay needs.
     */
    protected boolean isValidOrder(JSONObject json) {
        // By default the answer must carry an "order" field.
        return new ResponseChecker().require("order").check(json);
    }

    /**
     * Pays the order the server made, as json describes it.
     */
    protected abstract void onOrderCreated(FragmentActivity activity, JSONObject json,
                                           ResultCallback<PayStatus> callback);

    public final void pay(final FragmentActivity activity, final PayOrderInfo order,
                          final ResultCallback<PayStatus> callback) {
        // If PayFlow.begin refuses, the method returns at once and the callback is never called.
        if (!PayFlow.begin()) {
            return;
        }
        this.order = order;
        // Every exit runs through this wrapper, so each PayFlow.begin is paired with one
        // PayFlow.end. The dialog is closed before the caller sees the status.
        final ResultCallback<PayStatus> done = new ResultCallback<PayStatus>() {
            @Override
            public void onResult(AlResult<PayStatus> result) {
                dismissProcessing();
                PayFlow.end();
                callback.onResult(result);
            }
        };

        // A failed check ends the payment before any dialog is shown or any request is sent.
        AlResult<Void> checked = checkInput(order);
        if (!checked.success()) {
            done.onResult(toStatus(checked));
            return;
        }

        // The dialog is kept in a field so dismissProcessing can close it from any ending,
        // including the subclass's own.
        processing = ProgressDialog.create(activity, ResUtils.stringId("m4399_ope_pay_processing"));
        new OrderSubmitter().submitOrder(activity, order, extraParams(), new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(AlResult<JsonResponse> result) {
                // A result with no data is treated the same as a failure.
                JSONObject json = result.data() == null ? null : result.data().getJson();
                if (!result.success() || json == null) {
                    // A failed submit keeps its own code and message, copied through
                    // AlResult<Void> into a PayStatus.
                    done.onResult(toStatus(new AlResult<Void>(result)));
                } else if (!isValidOrder(json)) {
                    // An answer that fails isValidOrder ends with code 3 and the data-error
                    // message.
                    done.onResult(toStatus(new AlResult<Void>(3, false,
                            ResUtils.stringId("m4399_ope_pay_status_failed_details_e_data"))));
                } else {
                    // The id comes from "order", or from "ordernum" when "order" is missing. For
                    // example {"ordernum":"A1"} gives pid "A1".
                    order.pid = json.optString("order", json.optString("ordernum"));
                    order.sign = json.optString("sign");
                    // The subclass gets the wrapped callback and must end through it, or the flow
                    // never ends.
                    onOrderCreated(activity, json, done);
                }
            }
        });
    }

    protected final PayOrderInfo orderInfo() {
        return order;
    }

    protected final AlResult<PayStatus> toStatus(AlResult<Void> result) {
        // The result's code and message are copied into a PayStatus, and the same success flag is
        // kept.
        return new AlResult<>(result, new PayStatus(result.code()).setMessage(result.message()));
    }

    protected final void dismissProcessing() {
        if (processing != null && processing.isShowing()) {
            processing.dismiss();
        }
        // The field is cleared every time, so a second call does nothing.
        processing = null;
    }

    /**
     * Keeps the code as the recharge's status until a final one arrives.
     */
    protected final void setResultCode(int code) {
        // Writes to the status that RechargeManager shares, not to this payment's callback.
        RechargeManager.getInstance().getPayStatus().setCode(code);
    }

    /**
     * Asks the order's result url for its status until it settles.
     */
    protected final void queryResult(ResultCallback<Void> callback) {
        // Polls the order's result url, using the status parser chosen by the order's channel id.
        // The order must already have been set by pay.
        new OrderResultQuery(order.resultUrl, StatusParsers.forCode(order.channelId()), callback).start();
    }

    protected final void reportError(Exception e, Intent intent, String tag) {
        // Every report made here carries code 3, with the exception, intent and tag.
        new ErrorReport().tag(tag).exception(e).intent(intent).code(3).report();
    }
}
