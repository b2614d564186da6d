// A plain stand-in for Tencent's cloud face verification SDK, written for this project from its callers; not the vendor's code.
package com.tencent.cloud.huiyansdkface.facelight.api.result;

/**
 * A verification's outcome: passed, or the error that failed it.
 */
public class WbFaceVerifyResult {
    private final boolean success;
    private final WbFaceError error;

    public WbFaceVerifyResult(boolean success, WbFaceError error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public WbFaceError getError() {
        return error;
    }
}
