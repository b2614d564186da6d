/*
 * Posts the current user's uid and the device id to the red-dot endpoint and reports only yes or
 * no. The callback gets OK only when the request succeeded, the code is 200 and the JSON "result"
 * field is true; in every other case it gets BAD.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

class RedDotChecker {
    private static final String REDDOT_URL = "https://api.example/openapiv2/game-reddot.html";

    void checkRedDot(final ResultCallback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", ActivityTracker.getInstance().getUser().uid);
        params.put("device", ActivityTracker.getInstance().deviceId());
        NetworkRequest.post()
                .url(REDDOT_URL)
                .addBodyParams(params)
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(AlResult<JsonResponse> result) {
                        if (!result.success() || result.code() != 200 ||
                                !result.data().getJson().optBoolean("result", false)) {
                            callback.onResult(AlResult.BAD);
                            return;
                        }
                        callback.onResult(AlResult.OK);
                    }
                });
    }
}
