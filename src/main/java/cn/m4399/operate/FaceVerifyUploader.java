/*
 * Posts the face SDK's result for an order to the server, with the service's shared parameters,
 * the order's arguments and the config's platform.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Tells the server how the face SDK's check of an order ended; code 201 means the server did not
 * take it.
 */
class FaceVerifyUploader {
    private static final String UPLOAD_URL = "https://m.api.example/openapiv2/faceVerify-upload.html";

    static void upload(FaceVerifyResult result, FaceVerifyConfig config, FaceVerifyArgs args,
                       ResultCallback<FaceVerifyUploadResponse> callback) {
        // The result travels as its numeric code and message; FaceVerifyUploadResponse counts a
        // body code of 200 or 201 as success.
        NetworkRequest.post().url(UPLOAD_URL)
                .addBodyParams(FaceVerifyService.getInstance().copyParams())
                .addBodyParams(args.toParams())
                .addBodyParam("platform", config.getPlatform())
                .addBodyParam("result", String.valueOf(result.code))
                .addBodyParam("message", result.message())
                .execute(FaceVerifyUploadResponse.class, callback);
    }
}
