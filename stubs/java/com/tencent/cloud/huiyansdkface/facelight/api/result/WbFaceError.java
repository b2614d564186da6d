// A plain stand-in for Tencent's cloud face verification SDK, written for this project from its callers; not the vendor's code.
package com.tencent.cloud.huiyansdkface.facelight.api.result;

/**
 * Why a sign-in or a verification failed: a code and its description.
 */
public class WbFaceError {
    private final String code;
    private final String desc;

    public WbFaceError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "WbFaceError{code=" + code + ", desc=" + desc + "}";
    }
}
