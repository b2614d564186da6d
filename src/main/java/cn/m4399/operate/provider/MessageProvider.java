/*
 * Asks the game's server for the signed-in player's messages. Every request posts this device and
 * the user's state. Every answer passes through only200, so the callback sees either a code-200
 * result or a plain failure.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * The signed-in player's messages on the game's server: its newest message, and the pages of
 * the information center.
 */
public class MessageProvider {
    private static final String LATEST_URL = "https://m.api.example/openapiv2/message-latest.html";
    private static final String PAGE_URL = "https://m.api.example/openapiv2/message-page.html";

    /**
     * The address of an information center page (its "url"), by the page's key, such as
     * "complaintList".
     */
    public void query(String key, ResultCallback<JsonResponse> callback) {
        request(PAGE_URL).addBodyParam("key", key).execute(JsonResponse.class, only200(callback));
    }

    /**
     * The player's newest message (its "id", "title"); a player with no message gets a failure.
     */
    public void fetchLatest(ResultCallback<JsonResponse> callback) {
        request(LATEST_URL).execute(JsonResponse.class, only200(callback));
    }

    /**
     * Returns the request unsent, so query can add its own param before calling execute.
     */
    private NetworkRequest request(String url) {
        ActivityTracker tracker = ActivityTracker.getInstance();
        return NetworkRequest.post()
                .url(url)
                .addBodyParam("device", tracker.deviceId())
                .addBodyParam("state", tracker.getUser().state);
    }

    /**
     * Any answer but code 200 reaches the callback as a failure.
     */
    private static ResultCallback<JsonResponse> only200(final ResultCallback<JsonResponse> callback) {
        return new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(AlResult<JsonResponse> result) {
                // A failed request and a successful one with another code both become a new BAD
                // result. The callback therefore never sees the original message or code.
                if (!result.success() || result.code() != 200) {
                    callback.onResult(new AlResult<JsonResponse>(AlResult.BAD));
                    return;
                }
                callback.onResult(result);
            }
        };
    }
}
