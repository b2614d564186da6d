/*
 * Fetches the user's account balance from the pay API and keeps a successful answer for five
 * minutes. loadBalance answers from the cache while it is valid. Otherwise it resets the cache and
 * calls requestBalance, which posts the amount query. The parsed BalanceCache goes to
 * BalanceResultHandler, and that handler installs it as the new cache only when the server
 * reported success. BalanceCache is both the response parser and the cached value, so one object
 * holds amount, state and expiry.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

class BalanceLoader {
    /**
     * Replaced as a whole, never edited in place: clearCache swaps in a fresh instance, and
     * BalanceResultHandler assigns a parsed one.
     */
    BalanceCache balanceCache;

    BalanceLoader() {
        balanceCache = new BalanceCache();
    }

    double getBalance() {
        return balanceCache.amount;
    }

    void clearCache() {
        balanceCache = new BalanceCache();
    }

    void loadBalance(Activity activity, final ResultCallback<Double> callback) {
        if (balanceCache.isCacheValid()) {
            callback.onResult(new AlResult<>(AlResult.OK, balanceCache.amount));
            return;
        }

        // Clear cache and try to request remote server.
        clearCache();
        requestBalance(activity, callback);
    }

    /**
     * Needs a logged-in user from ActivityTracker, since uid and token are read from it directly.
     */
    final void requestBalance(Activity activity, final ResultCallback<Double> callback) {
        UserModel user = ActivityTracker.getInstance().getUser();
        NetworkRequest.post().url(ApiUrls.PAY)
                .addBodyParam("ac", "amount")
                .addBodyParam("uid", user.uid)
                .addBodyParam("token", user.accessToken)
                .addBodyParam("game_union", RechargeManager.getInstance().getConfig().gameUnion)
                .execute(BalanceCache.class,
                        new BalanceResultHandler(this, callback, activity));
    }

    static class BalanceCache implements ResponseParser {
        static final double INVALID_AMOUNT = -1;
        static final int STATE_SUCCESS = 0;
        static final int STATE_UNUSUAL = 1;
        static final int STATE_ERROR = 2;
        private static final long CACHE_TTL = 5 * 60 * 1000L;
        private static final double DEFAULT_AMOUNT = 0;

        double amount;
        int state;
        long expireTime;

        BalanceCache() {
            amount = INVALID_AMOUNT;
        }

        /**
         * A fresh cache has amount -1 and expireTime 0, so it is never valid. A parsed success
         * stays valid until 300000 ms after parsing.
         */
        public boolean isCacheValid() {
            return amount != INVALID_AMOUNT
                    && System.currentTimeMillis() < expireTime;
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            String stat = json.optString("stat", "error");
            return "request_unusual".equals(stat)
                    || "success".equals(stat);
        }

        @Override
        public void parse(JSONObject json) {
            int state;
            String stat = json.optString("stat", "error");
            if ("success".equals(stat)) {
                JSONObject obj = json.optJSONObject("amount");
                // A missing amount object yields 0. An object without the key yields -1, which
                // keeps the cache invalid even though expireTime is set.
                amount = obj != null ? obj.optDouble("u_avallable_amount", INVALID_AMOUNT)
                        : DEFAULT_AMOUNT;
                expireTime = System.currentTimeMillis() + CACHE_TTL;
                state = STATE_SUCCESS;
            } else if ("request_unusual".equals(stat)) {
                state = STATE_UNUSUAL;
            } else {
                state = STATE_ERROR;
            }

            // The unusual and error states leave amount at -1 and expireTime at 0, so such a cache
            // is never valid.
            this.state = state;
        }
    }
}
