package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

public class OperateFacade2 {
    /**
     * 获取 SDK 的版本号
     *
     * @return version 版本号
     */
    public static String getSdkVersion() {
        // Returns the face-verify service version, not this package's version.
        return FaceVerifyService.getInstance().getVersion();
    }

    /**
     * 启动人脸识别
     *
     * @param activity 上下文
     * @param params   FaceVerifyParams 对象
     * @param callback 人脸识别结果回调
     */
    public static void launch(Activity activity, FaceVerifyParams params,
                              FaceVerifyCallback callback) {
        FaceVerifier.startVerify(activity, params, callback);
    }

    public static void launchWithAppId(Activity activity, String appId,
                                       String idNo, String idName,
                                       FaceVerifyCallback callback) {
        // Initializes every time with the given app id and the fixed value "2" before launching,
        // so no separate init call is needed.
        init(activity.getApplicationContext(), new FaceVerifyConfig(appId, "2"));
        launch(activity, new FaceVerifyParams(idNo, idName), callback);
    }

    /**
     * 初始化人脸识别组件
     *
     * @param activity 上下文
     * @param config   初始化配置类
     */
    public static void init(Context activity, FaceVerifyConfig config) {
        // The parameter is a Context even though it is named activity; launchWithAppId passes the
        // application context.
        FaceVerifier.init(activity, config);
    }

    /**
     * 提交人脸识别的 code 码
     *
     * @param token    人脸识别的 token
     * @param code     待提交的人脸识别 code 码
     * @param callback 人脸识别结果回调
     */
    public static void request(String token, int code, FaceVerifyCallback callback) {
        FaceVerifier.submitResult(token, code, callback);
    }
}
