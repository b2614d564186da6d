/*
 * Runs a face verification for an order and reports a result code and message to the caller's
 * FaceVerifyCallback. startVerify checks preconditions and asks the service for SDK arguments.
 * startSdk then signs in to the face SDK, runs the face check and uploads the outcome before
 * calling back. submitResult instead sends an already known result code for an order. The static
 * verifyState tracker records each stage in order, and its verified flag blocks a new start;
 * verify posts the order's identity details to the server and keeps the agreement number of
 * complete arguments as the service token.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public class FaceVerifier {
    private static final String ARGS_URL = "https://m.api.example/openapiv2/faceVerify-args.html";
    private static final FaceVerifyStarter verifyStarter = new FaceVerifyStarter();
    private static final FaceVerifyTracker verifyState = new FaceVerifyTracker();

    public static void startVerify(final Activity activity, final FaceVerifyParams params,
                                   final FaceVerifyCallback callback) {
        // While the tracker's verified flag is set the call is dropped and the callback is never
        // invoked.
        if (verifyState.verified) {
            Logger.warn("Face Verify already in processing, ignore this time");
            return;
        }

        // 开始跟踪验证状态，并检查流程、初始化服务
        verifyState.onOrderCreated(params);
        verifyState.onCheckStart();
        final FaceVerifyService service = FaceVerifyService.getInstance();
        FaceVerifyConfig config = service.getConfig();
        AlResult<Void> checkResult = verifyStarter.checkStart(activity, config, params);
        // The check's outcome is recorded before the caller hears of a failure.
        verifyState.onCheckEnd(checkResult);
        if (!checkResult.success()) {
            // A failed check reports its own code and message with the caller's order id.
            callback.onVerifyResult(checkResult.code(), checkResult.message(), params.orderId);
            return;
        }

        // 获得请求参数之后开始验证
        verifyState.onFetchStart();
        service.verify(params, new ResultCallback<FaceVerifyArgs>() {
            @Override
            public void onResult(AlResult<FaceVerifyArgs> result) {
                verifyState.onFetchEnd(result);
                int code = result.code();
                // 201 reports success from an earlier verification with no order id and skips the
                // SDK. 200 must carry complete arguments, otherwise 431 is reported. Any other
                // code is passed through with the order id.
                if (code == 201) {
                    callback.onVerifyResult(code, activity.getString(ResUtils.stringId("fv_success_history")), null);
                } else if (code == 200) {
                    FaceVerifyArgs args = result.data();
                    if (args == null || !args.isComplete()) {
                        callback.onVerifyResult(431,
                                activity.getString(ResUtils.stringId("fv_error_3rd_args")), null);
                        return;
                    }
                    startSdk(activity, config, args, callback);
                } else {
                    callback.onVerifyResult(code, result.message(), params.orderId);
                }
            }
        });
    }

    public static void init(Context context, FaceVerifyConfig config) {
        FaceVerifyService.getInstance().init(context, config, new FaceVerifyDefaultCallback());
    }

    public static void submitResult(String orderNo, int result, final FaceVerifyCallback callback) {
        FaceVerifyService service = FaceVerifyService.getInstance();

        // A failed order-number check answers at once and the server is not contacted.
        AlResult<Void> checkResult = verifyStarter.checkSubmit(service.getConfig(), orderNo);
        if (!checkResult.success()) {
            callback.onVerifyResult(checkResult.code(), checkResult.message(), null);
            return;
        }

        service.verifyWithCode(orderNo, result, new ResultCallback<FaceVerifyRecord>() {
            @Override
            public void onResult(AlResult<FaceVerifyRecord> result) {
                int code = result.code();
                FaceVerifyRecord record = result.data();
                // Only 200 and 201 report the record's order id; every other code reports null.
                if (code == 200
                        || code == 201) {
                    callback.onVerifyResult(code, result.message(), record.orderId());
                    return;
                }

                callback.onVerifyResult(code, result.message(), null);
            }
        });
    }

    public static String getToken() {
        return FaceVerifyService.getInstance().getToken();
    }

    /**
     * Asks the server for the arguments of a new order (FaceVerifyService.verify): the face SDK's
     * sign-in for the player and the detect parameter; the order number of complete arguments is
     * kept as the service's token.
     */
    void verify(FaceVerifyConfig config, FaceVerifyParams params, final ResultCallback<FaceVerifyArgs> callback) {
        NetworkRequest.post().url(ARGS_URL)
                .addBodyParams(FaceVerifyService.getInstance().copyParams())
                .addBodyParam("platform", config.getPlatform())
                .addBodyParam("id_no", params.idNo)
                .addBodyParam("id_name", params.idName)
                .addBodyParam("order_no", params.orderId)
                .execute(FaceVerifyArgs.class, new ResultCallback<FaceVerifyArgs>() {
                    @Override
                    public void onResult(AlResult<FaceVerifyArgs> result) {
                        // The token changes only for a successful 200 answer with complete data;
                        // the caller gets the result either way.
                        if (result.success() && result.code() == 200 && result.data().isComplete()) {
                            FaceVerifyService.getInstance().token = result.data().agreementNo;
                        }
                        callback.onResult(result);
                    }
                });
    }

    private static void startSdk(final Activity activity, final FaceVerifyConfig config,
                                 final FaceVerifyArgs args, final FaceVerifyCallback callback) {
        Logger.debug("1.0 FaceVerify: init WbCloudFaceVerifySdk: %s", args);

        verifyState.onInit();
        final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
        // The SDK receives the arguments as a Bundle built together with the service options.
        sdk.initSdk(activity, args.toBundle(FaceVerifyService.getInstance().getOptions()),
                new WbCloudFaceVerifyLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        verifyState.onLogin(args, FaceVerifyResult.LOGIN_SUCCESS);

                        Logger.info("2.0 FaceVerify: start wbFaceVerifySdk");
                        verifyState.onFaceVerifyStart(activity);
                        sdk.startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
                            @Override
                            public void onFinish(WbFaceVerifyResult wbResult) {
                                // The SDK is released as soon as it finishes, before the upload;
                                // the tracker records the end after the upload has been started.
                                sdk.release();
                                FaceVerifyResult result = FaceVerifyResult.fromVerifyResult(wbResult);
                                notifyResult(result);
                                verifyState.onVerifyEnd(args, result);
                            }
                        });
                    }

                    @Override
                    public void onLoginFailed(WbFaceError wbError) {
                        Logger.debug("2.1 FaceVerify: onLoginFailed: %s", wbError);
                        FaceVerifyResult result = FaceVerifyResult.fromError(wbError);
                        notifyResult(result);
                        // A sign-in failure is uploaded and reported like a verify result, and no
                        // face check runs.
                        verifyState.onLogin(args, result);
                    }

                    private void notifyResult(final FaceVerifyResult result) {
                        // Upload the verify result to the server, then notify the caller
                        Logger.debug("3.0 FaceVerify result: %s", result);

                        FaceVerifyUploader.upload(result, config, args, new ResultCallback<FaceVerifyUploadResponse>() {
                            @Override
                            public void onResult(AlResult<FaceVerifyUploadResponse> result2) {
                                // A code accepted by isCreated marks the local result failed
                                // before reporting. The caller is notified after every upload
                                // answer, successful or not, with the agreement number as order
                                // id.
                                if (FaceVerifyUploadResponse.isCreated(result2.code())) {
                                    result.markFailed();
                                }
                                callback.onVerifyResult(result.code, result.message(),
                                        args.agreementNo);
                            }
                        });
                    }
                });
    }
}
