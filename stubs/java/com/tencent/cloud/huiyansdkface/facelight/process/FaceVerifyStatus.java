// A plain stand-in for Tencent's cloud face verification SDK, written for this project from its callers; not the vendor's code.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    /**
     * How the face is checked.
     */
    public enum Mode {
        /**
         * Only GRADE exists here; the real Mode enum has more values.
         */
        GRADE
    }
}
