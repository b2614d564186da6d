/*
 * Decides whether the current user may pay by virtual recharge. With the config switch off it
 * answers success with false and sends no request; a uid already in the static set answers true;
 * otherwise it posts state and device id and reads "is_white". The last network result is kept for
 * isWhiteListed, and positive uids are cached for the life of the process.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class WhiteListChecker {
    /**
     * Set only by a successful network query; a hit in the uid cache leaves it unchanged.
     */
    private WhiteListResult response;

    private static final String virtualRechargeUrl = "https://m.4399api.com/openapiv2/pay-virtualRecharge.html";
    /**
     * Static, so the cache is shared by every instance and only grows.
     */
    protected static final Set<String> authorizedUids = new HashSet<>();

    void queryVirtualRecharge(ResultCallback<Boolean> callback) {
        ActivityTracker tracker = ActivityTracker.getInstance();
        final UserModel user = tracker.getUser();

        boolean virtualRechargeSwitch = RechargeManager.getInstance().getConfig().virtualRechargeSwitch;
        Logger.debug("%s, %s, %s", WhiteListChecker.authorizedUids, virtualRechargeSwitch, user.uid);
        // Disabled by switch, return.
        if (!virtualRechargeSwitch) {
            callback.onResult(new AlResult<>(AlResult.OK, false));
            return;
        }

        // We have auth data, no need to query from internet anymore. Return.
        if (authorizedUids.contains(user.uid)) {
            callback.onResult(new AlResult<>(AlResult.OK, true));
            return;
        }

        // Otherwise, forward to internet to query.
        NetworkRequest.post()
                .url(virtualRechargeUrl)
                .addBodyParam("state", user.state)
                .addBodyParam("device", tracker.deviceId())
                .execute(WhiteListResult.class, new ResultCallback<WhiteListResult>() {
                    @Override
                    public void onResult(AlResult<WhiteListResult> response) {
                        if (response.success()) {
                            WhiteListChecker.this.response = response.data();
                            if (WhiteListChecker.this.response.isWhiteUser) {
                                // Update white list.
                                authorizedUids.add(user.uid);
                            }
                            // The reply's status is carried over, and the flag from the parsed
                            // result is attached.
                            callback.onResult(new AlResult<>(response,
                                    WhiteListChecker.this.response.isWhiteUser));
                        } else {
                            // A failed request yields false along with the request's failure
                            // status.
                            callback.onResult(new AlResult<>(response, false));
                        }
                    }
                });
    }

    boolean isWhiteListed() {
        // Reflects only the last network result, not the uid cache.
        return response != null && response.isWhiteUser;
    }

    private static class WhiteListResult implements ResponseParser {
        boolean isWhiteUser;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success requires 200 under "code" and a "result" entry in the JSON.
            return new ResponseChecker().expect(200, "code")
                    .require(new String[]{"result"})
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Only the value 1 means whitelisted; a missing key or any other value gives false.
            isWhiteUser = json.optInt("is_white", 0) == 1;
        }
    }
}
