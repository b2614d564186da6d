/*
 * Posts an order to the pay-index endpoint and gives the response to the caller as a JsonResponse.
 * buildPayParams gathers device info, the user's state, token and server, the order fields, and
 * the game body. It also adds an sdk_sign from buildSdkSign, which hashes game union, pay type
 * "77", money, mark, uid, URL-encoded name and token.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Order;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.SignEncoder;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.GameInfo;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.FileHasher;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class PayIndexRequest {
    private static final String PAY_INDEX_URL = "https://pay.example/openapiv2/pay-index.html";

    private String buildSdkSign(UserModel user, Order order, String union) {
        String name = user.name;
        try {
            // If encoding throws, the raw name goes into the signature.
            name = URLEncoder.encode(user.name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The fields are joined with no separators. The "77" matches the pay_type parameter sent
        // beside the signature.
        StringBuilder signedPayStr = new StringBuilder().append(union).append("77").append(order.money())
                .append(order.mark()).append(user.uid).append(name).append(user.accessToken);
        String s = FileHasher.hash(SignEncoder.encode(signedPayStr));
        // Use sub string for sdk_sign
        return s.substring(8, 24);
    }

    private Map<String, String> buildPayParams(Order order) {
        ActivityTracker tracker = ActivityTracker.getInstance();
        UserModel user = tracker.getUser();
        GameInfo gameInfo = tracker.config();

        Map<String, String> params = new HashMap<>();
        params.put("device", tracker.getDeviceInfo());
        params.put("state", user.state);
        params.put("mark", order.mark());
        params.put("pay_type", "77");
        params.put("token", user.accessToken);
        // subject is sent only when the order has a commodity.
        if (order.hasCommodity()) {
            params.put("subject", order.commodity());
        }
        params.put("pay_money", String.valueOf(order.money()));
        // jelock is "1" when the order supports excess and "0" otherwise.
        params.put("jelock", order.supportExcess() ? "1" : "0");
        params.put("sdk_sign", buildSdkSign(user, order,
                RechargeManager.getInstance().getConfig().gameUnion));
        params.put("rtnType", "info");
        params.put("server", user.server);
        params.put("body", gameInfo.game.body);

        return params;
    }

    /**
     * Returns at once. The callback receives the JsonResponse when the post completes.
     */
    void requestPayPage(Order order, ResultCallback<JsonResponse> callback) {
        NetworkRequest.post().url(PAY_INDEX_URL)
                .addBodyParams(buildPayParams(order))
                .execute(JsonResponse.class, callback);
    }
}
