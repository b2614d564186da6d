/*
 * Loads the player's coupons for an amount and parses the answer into two lists, usable and not
 * usable. Each load replaces couponList, with an empty one on failure, and records whether it
 * succeeded. The caller gets only success or failure, as a Void result, and reads the coupons from
 * couponList.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's coupons for an amount (ac=coupons): those usable with it, and the others.
 */
public class CouponManager {
    /**
     * Public and replaced on every load, so anyone holding an older list keeps the old coupons.
     */
    public CouponList couponList = new CouponList();
    private boolean loaded;

    /**
     * On failure the player has no coupons to choose.
     */
    public void load(int money, final ResultCallback<Void> callback) {
        UserModel user = ActivityTracker.getInstance().getUser();
        NetworkRequest.post().url(ApiUrls.PAY)
                .addBodyParam("ac", "coupons")
                .addBodyParam("uid", user.uid)
                .addBodyParam("state", user.state)
                .addBodyParam("money", String.valueOf(money))
                .execute(CouponList.class, new ResultCallback<CouponList>() {
                    @Override
                    public void onResult(AlResult<CouponList> result) {
                        // loaded follows the latest load only; a failure after a success sets it
                        // back to false.
                        loaded = result.success();
                        couponList = loaded ? result.data() : new CouponList();
                        callback.onResult(new AlResult<Void>(result));
                    }
                });
    }

    /**
     * The coupons could be loaded, so they may be chosen.
     */
    public boolean isAvailable() {
        return loaded;
    }

    public static class CouponList implements ResponseParser {
        public final List<Coupon> available = new ArrayList<>();
        /**
         * Coupons the amount cannot use.
         */
        public final List<Coupon> history = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Only a JSON code of 200 counts; the HTTP code is ignored.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            read(json.optJSONArray("available"), available);
            read(json.optJSONArray("unavailable"), history);
        }

        private static void read(JSONArray array, List<Coupon> into) {
            // A missing array is read as empty, and entries that are not objects are skipped, so
            // one bad entry does not drop the rest.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    into.add(new Coupon(item));
                }
            }
        }
    }
}
