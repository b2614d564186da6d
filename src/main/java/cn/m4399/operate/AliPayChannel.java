/*
 * Runs an Alipay payment for an order that BasePay has created. onOrderCreated appends the encoded
 * sign to the server's params and calls the blocking PayTask.pay on a new thread. It then posts
 * the raw result back to a Handler on the calling thread. There, parseResult maps the Alipay
 * resultStatus to a PayStatus result, failed results are sent to ErrorReport, and the caller's
 * callback receives the result.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.GameInfo;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

class AliPayChannel extends BasePay {
  private static final int MSG_PAY_RESULT = 1;

  /**
   * Sends an ErrorReport under a fixed tag, carrying the whole signed params string as extra data
   * along with the result code and message; onOrderCreated calls it only for code 3.
   */
  @SuppressWarnings("SameParameterValue")
  private void reportInvokeError(int code, String params, String error) {
    new ErrorReport()
        .tag(String.format("pay.third.%s.invoke_api", "77"))
        .extra((Object) params)
        .message(error)
        .code(code)
        .report();
  }

  /**
   * Reads the number between the first { and last } of the entry starting with resultStatus, where
   * a later entry overwrites an earlier one; e.g. resultStatus={6001};memo={} gives 6001 and code
   * 1. With no such entry the code stays 0, falls to default and reports code 2.
   */
  private AlResult<PayStatus> parseResult(String unformattedRet) {
    /*
     * 0 - 支付成功(9000)
     * 1 - 用户取消(6001)
     * 2 - 支付结果正在确认（核实）(其他)
     * 3 - 支付失败(4000, 4001, 6002)
     */
    int code = 0;
    for (String entity : unformattedRet.split(";")) {
      if (entity.startsWith("resultStatus")) {
        code = Integer.parseInt(entity.substring(
            entity.indexOf("{") + 1, entity.lastIndexOf("}")));
      }
    }

    switch (code) {
      case 9000:
        return toStatus(new AlResult(0,
            true,
            ResUtils.stringId("m4399_ope_pay_status_success_details")));
      case 6001:
        return toStatus(new AlResult(1,
            false,
            ResUtils.stringId("m4399_ope_pay_status_cancelled_details")));
      case 4000:
        return toStatus(new AlResult(3,
            false,
            ResUtils.stringId("m4399_ope_pay_impl_ali_pay_system_abnormal")));
      case 4001:
        return toStatus(new AlResult(3,
            false,
            ResUtils.stringId("m4399_ope_pay_status_failed_details_e_data")));
      case 6002:
        return toStatus(new AlResult(3,
            false,
            ResUtils.stringId("m4399_ope_pay_impl_ali_pay_network_error")));
      default:
        return toStatus(new AlResult(2,
            true,
            ResUtils.stringId("m4399_ope_pay_status_processing_details")));
    }
  }

  /**
   * Adds the configured game body text to the order request parameters.
   */
  @Override
  protected Map<String, String> extraParams() {
    GameInfo gameInfo = ActivityTracker.getInstance().config();
    return new ChainedMap<String, String>()
        .chain("body", gameInfo.game.body);
  }

  @Override
  protected void onOrderCreated(final FragmentActivity activity,
      JSONObject response,
      final ResultCallback<PayStatus> callback) {
    dismissProcessing();

    // Treat the raw order as `params` to call ApliPay, with the encoded sign as the sign
    final String params = response.optString("params")
        + "&" + "sign"
        + "=\"" + SignEncoder.encode(response.optString("sign"))
        + "\"&" + "sign_type" + "=\"" + "RSA" + "\"";
    // Built without a Looper argument, this Handler binds to the Looper of the thread calling
    // onOrderCreated, so parsing, reporting and the callback run there rather than on the pay
    // thread.
    final Handler payHandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        if (message.what == MSG_PAY_RESULT) {
          AlResult<PayStatus> result = parseResult((String) message.obj);

          // Just report for invoking error
          if (result.code() == 3) {
            reportInvokeError(result.code(), params, result.message());
          }

          callback.onResult(result);
        }

        // Returning false hands the message on to this plain Handler's own handleMessage, which
        // does nothing.
        return false;
      }
    });
    // A fresh thread per order keeps the blocking pay call off the Handler's thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // construct a PayTask object
        // call pay to get the result; it blocks, so payHandler does the rest.
        PayTask aliPay = new PayTask(activity);
        Logger.info("AliPay pay will start: %s", aliPay.getVersion());
        setResultCode(2);
        String pRet = aliPay.pay(params, true);
        Logger.info("AliPay(%s) result: %s", aliPay.getVersion(), pRet);
        // The literal 1 equals MSG_PAY_RESULT, the value handleMessage matches on.
        payHandler.obtainMessage(1, pRet).sendToTarget();
      }
    }).start();
  }

  /**
   * Accepts the order response only if the ResponseChecker built on the keys params and order
   * passes.
   */
  @Override
  protected boolean isValidOrder(JSONObject pResult) {
    return new ResponseChecker()
        .require("params")
        .require("order")
        .check(pResult);
  }
}
