/*
 * Holds the latest OrderStatus for the current order and refreshes it from the pay API. check
 * posts ac=success_info for the current order and user, and replaces the held state only on
 * success, so a failed check keeps the previous info; reset starts over with an empty status.
 * hasCoupons and getInfo read whichever state is held. obtainCoupon claims one coupon by id and
 * leaves the result entirely to its caller.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.PayOrderInfo;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONObject;

/**
 * Follows what the pay server says about the current order once it is paid: its success info
 * and the player's VIP state; and claims the success page's coupons.
 */
public class StatusTracker {
    /**
     * Never null: it starts empty and is only replaced by reset or by a successful check.
     */
    private OrderStatus state = new OrderStatus();

    public void reset() {
        state = new OrderStatus();
    }

    public void check(final ResultCallback<OrderStatus> callback) {
        PayOrderInfo order = RechargeManager.getInstance().getOrder();
        UserModel user = ActivityTracker.getInstance().getUser();
        NetworkRequest.post().url(ApiUrls.PAY)
                .addBodyParam("ac", "success_info")
                .addBodyParam("order", order == null ? "" : order.getPid())
                .addBodyParam("uid", user.uid)
                .addBodyParam("state", user.state)
                .execute(OrderStatus.class, new ResultCallback<OrderStatus>() {
                    @Override
                    public void onResult(AlResult<OrderStatus> result) {
                        if (result.success()) {
                            state = result.data();
                        }
                        callback.onResult(result);
                    }
                });
    }

    public boolean hasCoupons() {
        // Reads the held state, so it is false before the first successful check.
        return state.info.obtainedCoupons.size() > 0 || state.info.continueCoupons.size() > 0;
    }

    public SuccessInfo getInfo() {
        return state.info;
    }

    public OrderStatus getState() {
        return state;
    }

    public void obtainCoupon(String couponId, ResultCallback<JsonResponse> callback) {
        UserModel user = ActivityTracker.getInstance().getUser();
        // The held state is not updated by a claim.
        NetworkRequest.post().url(ApiUrls.PAY)
                .addBodyParam("ac", "obtain_coupon")
                .addBodyParam("id", couponId)
                .addBodyParam("uid", user.uid)
                .addBodyParam("state", user.state)
                .execute(JsonResponse.class, callback);
    }

    /**
     * The player's VIP level after the order: its name, the score and the score the next level
     * needs, whether the order raised the level (upgradeState 2) and the tips.
     */
    public static class VipInfo {
        public final int score;
        public final int needScore;
        public final String levelName;
        public final int upgradeState;
        public final String tip;
        public final String altTip;

        /**
         * Missing fields become 0 or empty strings, so a partial vip object still builds.
         */
        VipInfo(JSONObject json) {
            score = json.optInt("score");
            needScore = json.optInt("need_score");
            levelName = json.optString("level_name");
            upgradeState = json.optInt("upgrade_state");
            tip = json.optString("tip");
            altTip = json.optString("alt_tip");
        }
    }
}
