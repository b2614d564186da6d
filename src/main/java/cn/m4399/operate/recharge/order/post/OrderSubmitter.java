/*
 * Builds the form parameters for a pay order, posts them, and turns the server's stat field into a
 * result for the caller's callback. submitOrder stores the prepared request in httpClient, and
 * sendOrderRequest executes it. The same stored request is re-sent after a captcha is accepted,
 * and its body is attached to error reports, so submitOrder must run first. A success result is
 * passed through unchanged. An unusual-request status opens OrderCaptcha, and id-card statuses
 * open an AgaDialog while immediately reporting CODE_AGA_FAILED. Repeat marks and unknown statuses
 * are reported through ErrorReport and returned as code 3.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.FileHasher;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.PayOrderInfo;
import cn.m4399.operate.SignEncoder;
import cn.m4399.operate.antiaddiction.anti.AgaDialog;
import cn.m4399.operate.antiaddiction.anti.AgaVerifier;
import cn.m4399.operate.antiaddiction.anti.BBSFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.provider.GameInfo;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits the pay order on behalf of the user. When the server reports an unusual
 * request, the captcha is displayed. When the server reports an id card status, the AGA
 * dialog is shown.
 */
public class OrderSubmitter {
    // [Network]>Success, but the AGA failed
    public static final int CODE_AGA_FAILED = 0x0100;
    /**
     * These strings are compared against the stat field of the order response in handleResult.
     */
    public static final String STATUS_REQUEST_UNUSUAL = "request_unusual";
    public static final String STATUS_MARK_REPEAT = "mark_repeat";
    private static final String STATUS_IDCARD_NONE = "idcard_none";
    private static final String STATUS_IDCARD_LESS_8 = "idcard_less_8";
    private static final String STATUS_IDCARD_LESS_16 = "idcard_less_16";
    private static final String STATUS_IDCARD_LESS_18 = "idcard_less_18";
    private static final String STATUS_BZ_SUCCESS = "bz_success";
    /**
     * Holds the request built by the latest submitOrder call. It is reused for captcha retries and
     * read for error-report bodies.
     */
    private NetworkRequest httpClient;

    /**
     * Normalizes passthrough text to compact JSON. For example, an input of { "a" : 1 } becomes
     * {"a":1}, while null, empty or unparsable input becomes {}.
     */
    private static String formatJson(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                return new JSONObject(json).toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject().toString();
    }

    public static Map<String, String> buildParams(PayOrderInfo order) {
        String subject = order.getCommodity().value();
        String payType = order.channelId();

        // The order's own params are copied first, so every put below overrides a key of the same
        // name.
        Map<String, String> params = new HashMap<>(order.params);
        // Basic
        params.put("ac", "api");
        params.put("device", ActivityTracker.getInstance().deviceId());

        String mark = order.orderMark();
        params.put("mark", mark);
        params.put("pay_money", String.valueOf(order.money()));
        params.put("jelock", "1");
        Coupon coupon = order.coupon();
        if (null != coupon) {
            params.put("coupon_id", order.couponId());
            params.put("coupon_quota", String.valueOf(coupon.quota));
        }
        // Things for recharge pay.
        params.put("subject", SignEncoder.encode(subject));
        params.put("pay_type", payType);

        // User inner keys
        UserModel user = ActivityTracker.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("uname", user.name);
        params.put("token", user.accessToken);
        params.put("server", user.server);

        // Game info
        GameInfo game = ActivityTracker.getInstance().config();

        // Game union
        String gameUnion = RechargeManager.getInstance().getConfig().gameUnion;
        params.put("game_union", gameUnion);
        params.put("game_name", game.game.name);

        // Generates and add sign param
        Object[] signFiled = {gameUnion, payType, order.money(), mark, user.uid, SignEncoder.encode(user.name), user.accessToken};
        // The seven fields are joined in this fixed order, using the encoded user name. Then
        // characters 8 to 23 of the hash string are kept, 16 in all. Changing the order or the
        // encoding changes the sign.
        params.put("sdk_sign", FileHasher.hash(SignEncoder.join(signFiled)).substring(8, 24));

        params.put("backupInfo", formatJson(order.order.passthrough()));

        return params;
    }

    /**
     * Runs when the AgaDialog's action is clicked. A failed verification or a finished activity
     * ends silently. Otherwise, the selected coupon is consumed for this order's mark, money and
     * channel before the activity is closed.
     */
    private void onAgaVerified(final Activity activity,
                               final AgaDialog dialog,
                               final PayOrderInfo order) {
        AgaVerifier.verify(activity, dialog, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (!result.success() || !ActivityUtils.isAlive(activity)) {
                    return;
                }

                if (order.hasSelectedCoupon()) {
                    order.coupon().consume(order.order.mark(), order.money(), order.channelId());
                }

                activity.finish();
            }
        });
    }

    private void showAgaDialog(final Activity activity,
                               final PayOrderInfo order,
                               JSONObject json,
                               String message) {
        // The dialog and its link both read from this parsed copy of the response JSON.
        final AntiCheckData antiCheckData = new AntiCheckData();
        antiCheckData.parse(json);

        final AgaDialog dialog = new AgaDialog(
                activity,
                antiCheckData,
                message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(activity, antiCheckData.url, antiCheckData.category);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAgaVerified(activity, (AgaDialog) dialog, order);
                    }
                }
        );

        dialog.show();
    }

    /**
     * When the router action is available, the number after the last "-" in the url is used as a
     * resource id. For example, a url ending in "-12345" gives 12345. A non-numeric tail leaves
     * the id at 0. Otherwise, the url opens in a full-screen BBSFragment hosted by
     * OperateActivity.
     */
    private void openUrl(Activity activity, String url, int category) {
        if (TextUtils.isEmpty(url)) {
            Logger.warn("WARNING:  error for url isEmpty");
            return;
        }
        if (GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
            int resourceId = 0;
            if (url.contains("-")) {
                String resId = url.substring(url.lastIndexOf("-") + 1);
                try {
                    resourceId = Integer.parseInt(resId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            new GameBoxLauncher().openPostDetail(resourceId, category, "extra_pay_anti")
                    .launchHtmlDialog(activity);
        } else {
            HtmlFullScreenFragment54.builder()
                    .fragment(BBSFragment.class)
                    .url(url)
                    .mode(1)
                    .start(activity, OperateActivity.class);
        }
    }

    private void handleResult(final FragmentActivity activity,
                              final PayOrderInfo order,
                              final AlResult<JsonResponse> result,
                              final ResultCallback<JsonResponse> callback) {
        JSONObject json = result.data().getJson();
        String status = json.optString("stat", "error");
        // msg and error_msg are concatenated. For example, "a" and "" give "a". When both are
        // empty, the parse-error string is used instead.
        String errorMsg = json.optString("msg", "") + json.optString("error_msg", "");
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = ResUtils.getString(ResUtils.stringId("m4399_network_error_parse"));
        }

        AlResult<JsonResponse> outcome;
        switch (status) {
            case "success":
                // Success passes the original result through and skips the error handling below.
                callback.onResult(result);
                return;

            case STATUS_MARK_REPEAT:
                // Upload pay.order info for reporting repeat mark orders.
                new ErrorReport()
                        .tag("pay.order")
                        .request(httpClient.getBody())
                        .response(String.valueOf(json))
                        .code(3)
                        .report();

                // A repeated mark is reported and returned with the same code as an unknown
                // status, but it is tagged separately so that it can be told apart in the report.
                outcome = new AlResult<>(3, false, errorMsg, result.data());
                break;
            case STATUS_REQUEST_UNUSUAL:
                // Returns without calling the callback, because OrderCaptcha calls it later,
                // either by cancelling or by re-sending the order.
                showCaptcha(activity, order, callback);
                return;

            case STATUS_BZ_SUCCESS:
                // This result carries a string resource id rather than the server's message, and
                // it has no response data.
                outcome = new AlResult<>(
                        41,
                        false,
                        ResUtils.stringId("m4399_ope_pay_status_bz_mode_details"));
                break;
            case STATUS_IDCARD_NONE:
            case STATUS_IDCARD_LESS_8:
            case STATUS_IDCARD_LESS_16:
            case STATUS_IDCARD_LESS_18:
                // The dialog stays open after this method returns. The callback already gets a
                // failure here, and a later successful verification only consumes the coupon and
                // finishes the activity.
                showAgaDialog(activity, order, json, errorMsg);

                outcome = new AlResult<>(
                        CODE_AGA_FAILED,
                        false,
                        ResUtils.getString("m4399_ope_pay_status_failed_details_aga"),
                        result.data());
                break;

            default:
                // Upload pay.order info
                new ErrorReport()
                        .tag("pay.order")
                        .request(httpClient.getBody())
                        .response(String.valueOf(json))
                        .code(3)
                        .report();

                outcome = new AlResult<>(3, false, errorMsg, result.data());
                break;
        }

        callback.onResult(outcome);
    }

    private void sendOrderRequest(final FragmentActivity activity,
                                  final PayOrderInfo order,
                                  final ResultCallback<JsonResponse> callback) {
        // A transport failure is reported with its own code and forwarded unchanged. Only
        // successful responses reach handleResult.
        httpClient.execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(AlResult<JsonResponse> result) {
                if (result.success()) {
                    handleResult(activity, order, result, callback);
                } else {
                    // Upload pay.order info
                    new ErrorReport()
                            .tag("pay.order")
                            .request(httpClient.getBody())
                            .response(String.valueOf(result))
                            .code(result.code())
                            .report();

                    callback.onResult(result);
                }
            }
        });
    }

    private void showCaptcha(final FragmentActivity activity,
                             final PayOrderInfo order,
                             final ResultCallback<JsonResponse> callback) {
        new OrderCaptcha(activity) {
            @Override
            protected void onCaptchaResult(int finished) {
                // 1 means the user cancelled the captcha, so it becomes a code-1 failure. Any
                // other value re-sends the stored request with its original body, including its
                // original time value.
                if (finished == 1) {
                    callback.onResult(new AlResult<JsonResponse>(
                            1,
                            false,
                            ResUtils.stringId("m4399_ope_pay_captcha_msg_evaded")));
                } else {
                    sendOrderRequest(activity, order, callback);
                }
            }
        }.show();
    }

    /**
     * Submit the order request to server, wait the result, and notify the {@link
     * ResultCallback}.
     *
     * @param activity The Activity who owns the AGA UI.
     * @param order    The pay order to submit.
     * @param callback Take the result returned from server or some error results.
     */
    public void submitOrder(final FragmentActivity activity,
                            final PayOrderInfo order,
                            Map<String, String> signedParams,
                            final ResultCallback<JsonResponse> callback) {
        RechargeManager manager = RechargeManager.getInstance();
        // url and params
        Map<String, String> params = buildParams(order);
        // Caller-signed params are added last and override any built key of the same name.
        params.putAll(signedParams);

        String url = ApiUrls.RECHARGE;
        // In cloud mode, "ac" is replaced and the configured virtual recharge url is used instead
        // of the default recharge url.
        if (manager.isCloudPayable()) {
            params.put("ac", "department");
            url = manager.getConfig().virtualRechargeUrl;
        }

        httpClient = NetworkRequest.post()
                .url(url)
                .addBodyParams(params);
        sendOrderRequest(activity, order, callback);
    }
}
