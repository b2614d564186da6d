/*
 * Posts the device id, the user's state and the box game id to LIMIT_URL, and parses the answer
 * into LimitInfo for the callback. All three values are read from ActivityTracker at the moment
 * query is called.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The game store's limits on a published video, asked of the game's server.
 */
public class LimitService {
    private static final String LIMIT_URL = "https://m.api.example/openapiv2/video-limit.html";

    public static void query(ResultCallback<LimitInfo> callback) {
        NetworkRequest.post()
                .url(LIMIT_URL)
                .addBodyParam("device", ActivityTracker.getInstance().deviceId())
                .addBodyParam("state", ActivityTracker.getInstance().getUser().state)
                .addBodyParam("game_id", String.valueOf(ActivityTracker.getInstance().config().box.gameId))
                .execute(LimitInfo.class, callback);
    }

    /**
     * The shortest video the store takes, in seconds, and the message that tells the player so.
     */
    public static class LimitInfo implements ResponseParser {
        public int maxSeconds;
        public String message = "";

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Taken as a success only when the JSON's code is 200 and it has a result field, as
            // ResponseChecker is told here; anything else is not a success.
            return new ResponseChecker().expect(200, "code").require("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Both fall back when their keys are missing: maxSeconds to 0 and message to an empty
            // string.
            maxSeconds = json.optInt("max_seconds");
            message = json.optString("message");
        }
    }
}
