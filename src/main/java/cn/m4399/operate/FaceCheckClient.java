/*
 * Posts the order number and result code of a verification, with the service's shared parameters
 * and the config's platform, and has FaceVerifyRecord parse the answer.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Submits the result code of a verification order to the server, which answers its record.
 */
class FaceCheckClient {
    private static final String QUERY_URL = "https://m.api.example/openapiv2/faceVerify-query.html";

    void verifyWithCode(FaceVerifyConfig config, String orderNo, int result, ResultCallback<FaceVerifyRecord> callback) {
        // FaceVerifyRecord decides success from the body's code field, 200 or 201, and reads back
        // the order number.
        NetworkRequest.post().url(QUERY_URL)
                .addBodyParams(FaceVerifyService.getInstance().copyParams())
                .addBodyParam("platform", config.getPlatform())
                .addBodyParam("order_no", orderNo)
                .addBodyParam("result", String.valueOf(result))
                .execute(FaceVerifyRecord.class, callback);
    }
}
