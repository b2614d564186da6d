/*
 * Posts the game key and the current user's state to the recommend endpoint and hands the JSON
 * response to the caller. Any failed request, and any code other than 200, reaches the caller as a
 * new BAD result, so the callback sees either a successful 200 response or BAD.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

class RecommendChecker {
    private static final String RECOMMEND_URL = "https://api.example/openapiv2/recommend-cunstomrecommend.html";

    void fetchRecommend(final ResultCallback<JsonResponse> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("state", ActivityTracker.getInstance().getUser().state);
        NetworkRequest.post()
                .url(RECOMMEND_URL)
                .addBodyParams(params)
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(AlResult<JsonResponse> result) {
                        // A request can succeed at the transport level and still carry a code
                        // other than 200; both cases fail the same way.
                        if (!result.success() || result.code() != 200) {
                            callback.onResult(new AlResult<JsonResponse>(AlResult.BAD));
                            return;
                        }
                        callback.onResult(result);
                    }
                });
    }
}
