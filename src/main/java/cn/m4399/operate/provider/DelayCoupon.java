/*
 * Posts this device and the signed-in user's state to the delay-coupon endpoint and keeps the
 * answer's delay for later reads. fetch overwrites delaySeconds on each answer before passing the
 * result on, so the caller's callback can already read getDelaySeconds.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import org.json.JSONObject;

/**
 * The coupon the game's server gives a player a while after login; the float ball asks for it
 * once per login and tells the player when it can be received.
 */
public class DelayCoupon {
    private static final String DELAY_COUPON_URL = "https://m.api.example/openapiv2/coupon-delay.html";

    /**
     * Written only inside fetch's callback; 0 before any answer arrives.
     */
    private int delaySeconds;

    /**
     * Asks whether the signed-in player has a delayed coupon. An answer with code 200 says so,
     * and its "delay" is the seconds left before the coupon can be received.
     */
    public void fetch(final ResultCallback<NetworkResponse> callback) {
        ActivityTracker tracker = ActivityTracker.getInstance();
        NetworkRequest.post()
                .url(DELAY_COUPON_URL)
                .addBodyParam("device", tracker.deviceId())
                .addBodyParam("state", tracker.getUser().state)
                .execute(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(AlResult<NetworkResponse> result) {
                        // A failed request, a missing body or a missing "result" object all leave
                        // 0, the same as "delay" being absent. A 0 alone therefore doesn't tell a
                        // coupon that is ready from a failed request.
                        JSONObject json = result.data() == null ? null : result.data().getJson();
                        JSONObject coupon = json == null ? null : json.optJSONObject("result");
                        delaySeconds = coupon == null ? 0 : coupon.optInt("delay");
                        callback.onResult(result);
                    }
                });
    }

    /**
     * The seconds the last answer gave, 0 when the coupon can be received now.
     */
    public int getDelaySeconds() {
        return delaySeconds;
    }
}
