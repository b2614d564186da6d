/*
 * Handles a pay request that arrives as string parameters. handleCloudPay shows a progress dialog
 * and builds and checks an Order, the user arguments and the device JSON. It stores the device
 * info and logs the user in. Only after a successful login does it pass the order, dialog and
 * listener to RechargeManager.prepareRecharge. Every failure path clears RechargeManager's
 * recharging flag and reports to the listener through notifyFailure. forwardToGameBox goes the
 * other way: it broadcasts an order under the same parameter keys that handleCloudPay reads.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CloudPayHandler {
    private static final String ACTION_CLOUD_PAY = "PayForCloud.ACTION_CLOUD_PAY";

    final OperateCenter.OnRechargeFinishedListener listener;

    public CloudPayHandler(OperateCenter.OnRechargeFinishedListener listener) {
        this.listener = listener;

    }

    /**
     * Returns null after notifying the listener when money or mark is unusable. Example: money
     * "600" and mark "abc" give Order(600, "abc").
     */
    private Order parseOrder(Map<String, String> params) {
        // Parse order args.
        int money = 0;
        try {
            String str;
            if ((str = params.get("money")) != null) {
                money = Integer.parseInt(str);
            }
        } catch (Throwable ignored) {
        }
        // A missing or non-integer money ("12.5" throws) leaves 0 and fails here. A negative value
        // is not rejected at this point.
        if (money == 0) {
            notifyFailure(ResUtils.stringId("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }
        String mark = params.get("mark");
        if (TextUtils.isEmpty(mark)) {
            notifyFailure(ResUtils.stringId("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }

        Order order = new Order(money, mark);
        try {
            // A missing value or any value other than "true" parses as false.
            order.supportExcess(Boolean.parseBoolean(params.get("support_excess")));
        } catch (Throwable ignored) {
        }
        String temp;
        if (!TextUtils.isEmpty(temp = params.get("commodity"))) {
            order.commodity(temp);
        }
        order.passthrough(buildPassthrough(params.get("passthrough")));
        return order;
    }

    /**
     * Empty or malformed input starts from an empty object. Example: {"a":1} becomes an object
     * with both a and source, and any existing source is overwritten with 8002.
     */
    private String buildPassthrough(String params) {
        JSONObject json = null;
        try {
            if (!TextUtils.isEmpty(params)) {
                json = new JSONObject(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json == null) {
            json = new JSONObject();
        }
        try {
            // Mark the order source.
            json.put("source", 8002);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    private void notifyFailure(final int code) {
        // Cleared before the listener runs, so a new recharge can start from inside the callback.
        RechargeManager.getInstance().recharging = false;
        listener.onRechargeFinished(/*success*/false, 5, ResUtils.getString(code));
    }

    private boolean checkUserArgs(String uid, String token) {
        if (!StringUtils.allNotEmpty(new CharSequence[]{uid, token})) {
            notifyFailure(ResUtils.stringId("m4399_ope_pay_cloud_error_user_args"));
            return false;
        }
        return true;
    }

    /**
     * Needs JSON with a non-empty DEVICE_MODEL. Missing or malformed JSON returns false after
     * notifying the listener.
     */
    private boolean checkDeviceArgs(String rawVal) {
        try {
            // A null value becomes "", which fails to parse and falls through to the failure
            // report after the catch.
            JSONObject j = new JSONObject(rawVal == null ? "" : rawVal);
            String deviceModel = j.optString("DEVICE_MODEL", "");
            if (!TextUtils.isEmpty(deviceModel)) {
                return true;
            }
            notifyFailure(ResUtils.stringId("m4399_ope_pay_cloud_error_device_error"));
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyFailure(ResUtils.stringId("m4399_ope_pay_cloud_error_device_error"));
        return false;
    }

    public void handleCloudPay(final Activity activity, final Map<String, String> params) {
        Logger.debug("Handle cloud pay request: %s", params);
        // The state parameter is passed to login as the user and uid as the token.
        // forwardToGameBox writes user.state and user.uid under these same keys.
        String user = params.get("state");
        String token = params.get("uid");
        String deviceInfo = params.get("device");

        // Create a dialog at first when cloud pay request arrives.
        final ProgressDialog dialog = ProgressDialog.create(activity,
                ResUtils.stringId("m4399_ope_pay_cloud_message_processing"));

        final Order order = parseOrder(params);
        // Short-circuit order means only the first failing check notifies the listener.
        if (order == null || !checkUserArgs(user, token) || !checkDeviceArgs(deviceInfo)) {
            dialog.dismiss();
            return;
        }

        // Add the SDK version to the device info.
        try {
            // checkDeviceArgs has already parsed this string, so this normally succeeds. On an
            // exception the original string is kept without SDK_VERSION.
            JSONObject json = new JSONObject(deviceInfo);
            json.putOpt("SDK_VERSION", ActivityTracker.getSdkVersion());
            deviceInfo = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ActivityTracker tracker = ActivityTracker.getInstance();
        // The device info is set before login, and forwardToGameBox later reads it back through
        // getDeviceInfo.
        tracker.setDeviceInfo(deviceInfo);
        final RechargeManager manager = RechargeManager.getInstance();
        manager.saveOrderInfo(deviceInfo, token);

        // Login user model.
        tracker.login(user, token, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    tracker.setActivity(activity);
                    // Set only after login succeeds, because login supplies the user model that
                    // holds the server.
                    tracker.getUser().server = params.get("server_id");

                    manager.prepareRecharge(activity, dialog, order, listener);
                } else {
                    notifyFailure(ResUtils.stringId("m4399_ope_pay_cloud_error_user"));

                    dialog.dismiss();
                }
            }
        });
    }

    public void forwardToGameBox(Order order) {
        Logger.info("Demo SDK: recharge forward to game box client");

        // Forward this pay request to game box.
        Intent intent = new Intent(ACTION_CLOUD_PAY);
        // Each value is sent as a string because handleCloudPay reads the extras back as a Map of
        // strings.
        intent.putExtra("money", String.valueOf(order.money()));
        intent.putExtra("mark", order.mark());
        intent.putExtra("commodity", order.commodity());
        intent.putExtra("support_excess", String.valueOf(order.supportExcess()));
        intent.putExtra("passthrough", order.passthrough());

        final ActivityTracker tracker = ActivityTracker.getInstance();
        UserModel user = tracker.getUser();
        intent.putExtra("state", user.state);
        intent.putExtra("uid", user.uid);
        intent.putExtra("server_id", user.server);

        OperateCenter center = OperateCenter.getInstance();
        OperateConfig config = center.getConfig();
        intent.putExtra("orientation", String.valueOf(config.getOrientation()));
        intent.putExtra("game_key", config.getGameKey());
        // orientation, game_key and game_union go beyond what handleCloudPay reads.
        intent.putExtra("game_union", RechargeManager.getInstance().getConfig().gameUnion);

        intent.putExtra("device", tracker.getDeviceInfo());

        AppContext.context().sendBroadcast(intent);
        Logger.debug("Forward pay request: %s", intent.getExtras());

        // Reports result 42 as success once the broadcast is sent. Nothing here waits for a
        // receiver.
        RechargeManager.getInstance().notifyResult(
                new AlResult<Void>(
                        42, true,
                        ResUtils.stringId("m4399_ope_pay_cloud_message_forward")));
    }
}
