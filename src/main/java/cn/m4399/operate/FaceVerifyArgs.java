/*
 * Holds the arguments of a face-verification session, filled from a server response, and converts
 * them into the forms the face SDK and later requests use. The parser callbacks must run in order:
 * isSuccess records the response code, and parse then uses that code to choose which fields to
 * read. A 200 response supplies the session fields used by isComplete, toInputData and toBundle to
 * start verification, while a 201 response supplies only the isSuccess value. toParams sends the
 * same fields back as string parameters.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.ResponseParser;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

public class FaceVerifyArgs implements ResponseParser {
    /**
     * This is a shared default that each new instance copies into verifyMode when it is
     * constructed, so changing it affects only instances created afterwards.
     */
    public static FaceVerifyStatus.Mode defaultMode = FaceVerifyStatus.Mode.GRADE;
    public int code;
    public String faceId;
    public String agreementNo;
    public String keyLicence;
    public String openApiAppId;
    public String openApiAppVersion;
    public String openApiNonce;
    public String openApiUserId;
    public String openApiSign;
    public int isSuccess;

    private FaceVerifyStatus.Mode verifyMode = defaultMode;

    /**
     * Packs the SDK input data together with UI options. Language, color mode, video upload and
     * voice playback come from the callback, while the success and fail pages and logging are
     * switched off.
     */
    public Bundle toBundle(FaceVerifyDefaultCallback callback) {
        Bundle config = new Bundle();
        config.putSerializable("inputData", toInputData());
        // 设置语言
        config.putString("WBFaceVerifyLanguage", callback.language);
        config.putBoolean("showSuccessPage", false);
        config.putBoolean("showFailPage", false);

        // 设置成功页或失败页的颜色模式
        config.putString("colorMode", callback.colorMode);

        // 设置是否开启录像
        config.putBoolean("videoUpload", callback.videoUpload);
        // 设置是否开启语音播报
        config.putBoolean("playVoice", callback.playVoice);
        // 设置用户自定义长文案tip
        config.putString("customerLongTip", "");
        // 设置开启人脸对比类型
        config.putString("compareType", "idCard");

        // 关闭debug功能
        config.putBoolean("isEnableLog", false);
        return config;
    }

    /**
     * openApiAppVersion and openApiNonce are not checked, so either may be empty while this still
     * returns true.
     */
    public boolean isComplete() {
        return !TextUtils.isEmpty(faceId) &&
                !TextUtils.isEmpty(agreementNo) &&
                !TextUtils.isEmpty(openApiAppId) &&
                !TextUtils.isEmpty(openApiUserId) &&
                !TextUtils.isEmpty(openApiSign) &&
                !TextUtils.isEmpty(keyLicence);
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        return new WbCloudFaceVerifySdk.InputData(faceId, agreementNo, openApiAppId, openApiAppVersion, openApiNonce,
                openApiUserId, openApiSign, verifyMode, keyLicence);
    }

    /**
     * verifyMode is sent as its enum name, for example GRADE, and isSuccess as its decimal string,
     * which stays 0 until a 201 response is parsed.
     */
    public ChainedMap<String, String> toParams() {
        return new ChainedMap<String, String>()
                .chain("faceId", faceId)
                .chain("agreementNo", agreementNo)
                .chain("openApiAppId", openApiAppId)
                .chain("openApiAppVersion", openApiAppVersion)
                .chain("openApiNonce", openApiNonce)
                .chain("openApiUserId", openApiUserId)
                .chain("openApiSign", openApiSign)
                .chain("verifyMode", String.valueOf(verifyMode))
                .chain("keyLicence", keyLicence)
                .chain("isSuccess", String.valueOf(isSuccess));
    }

    @Override
    public boolean isSuccess(int requestType, JSONObject object) {
        code = object.optInt("code");
        // A 201 response is accepted without any field checks. A 200 response must also contain
        // result with faceId and agreementNo inside it. Every other code fails, including a
        // missing one, which reads as 0.
        if (code == 201) {
            return true;
        } else if (code == 200) {
            return new ResponseChecker()
                    .require("result")
                    .require("result", "faceId")
                    .require("result", "agreementNo")
                    .check(object);
        }
        return false;
    }

    @Override
    public void parse(JSONObject object) {
        if (code == 200) {
            faceId = object.optString("faceId");
            agreementNo = object.optString("agreementNo");
            openApiAppId = object.optString("openApiAppId");
            openApiAppVersion = object.optString("openApiAppVersion");
            openApiNonce = object.optString("openApiNonce");
            openApiUserId = object.optString("openApiUserId");
            openApiSign = object.optString("openApiSign");
            // A missing verifyMode falls back to GRADE; a name that is not in the enum makes
            // valueOf throw IllegalArgumentException.
            verifyMode = FaceVerifyStatus.Mode.valueOf(object.optString("verifyMode", "GRADE"));
            keyLicence = object.optString("keyLicence");
        } else if (code == 201) {
            isSuccess = object.optInt("isSuccess");
        }
    }

    @Override
    public String toString() {
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + openApiAppId + '\'' +
                ", openApiAppVersion='" + openApiAppVersion + '\'' +
                ", openApiNonce='" + openApiNonce + '\'' +
                ", openApiUserId='" + openApiUserId + '\'' +
                ", openApiSign='" + openApiSign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + isSuccess +
                '}';
    }
}
