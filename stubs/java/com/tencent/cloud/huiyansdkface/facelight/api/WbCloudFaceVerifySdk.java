// A plain stand-in for Tencent's cloud face verification SDK, written for this project from its callers; not the vendor's code.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

/**
 * Signs in with the order's arguments (the Bundle's "inputData"), then verifies the player's face.
 * There is no camera here: a verification started after a sign-in passes, unless
 * {@link #stubFailVerify} is set (for tests). Listeners are called on the main looper.
 */
public class WbCloudFaceVerifySdk {
    /** Makes every verification fail, as a face that does not match would. */
    public static boolean stubFailVerify;

    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InputData signedIn;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    /**
     * Signs in when the Bundle holds an InputData with the order (faceId, agreementNo), the app,
     * the user, the sign and the licence.
     */
    public void initSdk(Activity activity, Bundle data, final WbCloudFaceVerifyLoginListener listener) {
        Serializable input = data == null ? null : data.getSerializable("inputData");
        final InputData inputData = input instanceof InputData ? (InputData) input : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (inputData == null || !inputData.isComplete()) {
                    signedIn = null;
                    listener.onLoginFailed(new WbFaceError("WBFaceErrorCodeInputParaNull", "传入参数为空"));
                } else {
                    signedIn = inputData;
                    // Succeeds on the fields alone; no server checks the sign or the licence, as
                    // the real sign-in does.
                    listener.onLoginSuccess();
                }
            }
        });
    }

    public void startWbFaceVerifySdk(Activity activity, final WbCloudFaceVerifyResultListener listener) {
        final InputData inputData = signedIn;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (inputData == null) {
                    listener.onFinish(new WbFaceVerifyResult(false,
                            new WbFaceError("WBFaceErrorCodeNoLogin", "尚未登录")));
                } else if (stubFailVerify) {
                    listener.onFinish(new WbFaceVerifyResult(false,
                            new WbFaceError("WBFaceErrorCodeCompareFail", "人脸比对失败")));
                } else {
                    listener.onFinish(new WbFaceVerifyResult(true, null));
                }
            }
        });
    }

    public void release() {
        signedIn = null;
    }

    /**
     * The order's arguments, from the game's server.
     */
    public static class InputData implements Serializable {
        final String faceId;
        final String agreementNo;
        final String openApiAppId;
        final String openApiAppVersion;
        final String openApiNonce;
        final String openApiUserId;
        final String openApiSign;
        final FaceVerifyStatus.Mode verifyMode;
        final String keyLicence;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }

        boolean isComplete() {
            return !TextUtils.isEmpty(faceId) && !TextUtils.isEmpty(agreementNo) && !TextUtils.isEmpty(openApiAppId)
                    && !TextUtils.isEmpty(openApiUserId) && !TextUtils.isEmpty(openApiSign)
                    && !TextUtils.isEmpty(keyLicence) && verifyMode != null;
        }
    }
}
