/*
 * Turns the face SDK's answers into a code and message for the caller: 200 passed, 432 failed, 433
 * the SDK's sign-in failed.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ResUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

/**
 * What the face SDK answered, as the code the caller gets: 200 passed, 432 failed, 433 the SDK's
 * sign-in failed.
 */
class FaceVerifyResult {
    static final int CODE_FAILED = 432;
    static final int CODE_LOGIN_FAILED = 433;
    /**
     * One shared instance that FaceVerifyTracker compares by identity, so a sign-in success must
     * be this object, not an equal new one.
     */
    static final FaceVerifyResult LOGIN_SUCCESS = new FaceVerifyResult(200, "");

    /**
     * Left package-visible and mutable so markFailed can overwrite it after construction.
     */
    int code;
    private String message;

    private FaceVerifyResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    static FaceVerifyResult fromVerifyResult(WbFaceVerifyResult result) {
        if (result.isSuccess()) {
            return new FaceVerifyResult(200, ResUtils.getString("fv_success"));
        }
        WbFaceError error = result.getError();
        // The SDK's own error text is used when it gives one, else the generic failure string.
        return new FaceVerifyResult(CODE_FAILED, error != null ? error.getDesc() : ResUtils.getString("fv_error_failed"));
    }

    static FaceVerifyResult fromError(WbFaceError error) {
        // The error must not be null; its description becomes the message.
        return new FaceVerifyResult(CODE_LOGIN_FAILED, error.getDesc());
    }

    String message() {
        return message;
    }

    /**
     * The server did not take the result: it counts as failed.
     */
    void markFailed() {
        // Overwrites both fields, so an object that reported 200 then reads as 432 with the
        // generic failure text.
        code = CODE_FAILED;
        message = ResUtils.getString("fv_error_failed");
    }

    @Override
    public String toString() {
        return "FvResult{code=" + code + ", message=" + message + "}";
    }
}
