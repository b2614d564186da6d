/*
 * Asks the pay server which coupons the player may still take for an amount and keeps the last
 * answer. The getters read that stored summary, so they return the previous answer until a new
 * load comes back.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.CouponSummary;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * The coupons the player may still receive for an order (ac=coupon_flow): when the server offers
 * some, the pay page invites the player to take them, and shows the price summary it gave.
 */
public class CouponFlow {
    /**
     * Never null: it starts empty and a failed load also resets it to an empty summary.
     */
    private CouponSummary summary = new CouponSummary();

    public void load(int money, final ResultCallback<CouponSummary> callback) {
        UserModel user = ActivityTracker.getInstance().getUser();
        NetworkRequest.post().url(ApiUrls.PAY)
                .addBodyParam("ac", "coupon_flow")
                .addBodyParam("uid", user.uid)
                .addBodyParam("state", user.state)
                .addBodyParam("money", String.valueOf(money))
                .execute(CouponSummary.class, new ResultCallback<CouponSummary>() {
                    @Override
                    public void onResult(AlResult<CouponSummary> result) {
                        // The summary is replaced before the callback runs, so the callback
                        // already sees the new state through the getters; it gets the raw result,
                        // failures included.
                        summary = result.success() ? result.data() : new CouponSummary();
                        callback.onResult(result);
                    }
                });
    }

    public boolean isEnabled() {
        return summary.enabled;
    }

    public CouponSummary.Selection getSelection() {
        return summary.selection;
    }

    public CouponSummary.Display getDisplay() {
        return summary.display;
    }
}
