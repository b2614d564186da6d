/*
 * Initializes TTAdSdk with the platform's appId, and only logs when the SDK class is absent at
 * runtime or no platform data is given. buildConfig assembles a TTAdConfig with TextureView
 * playback, notifications allowed, the debug flag from SDKConfiguration, two network types allowed
 * for direct APK download and multi-process support. doInit passes that config to TTAdSdk.init
 * together with a callback that only logs success or failure. The outcome never reaches the
 * caller, because init returns nothing.
 */
package com.elvatix.adunion.mads.initialize.channel;

import android.content.Context;
import android.util.Log;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.model.PlatformData;
import com.elvatix.adunion.mads.initialize.api.IInitializeSdkApi;

/**
 * 穿山甲初始化
 */
public class TouTiaoInitialize implements IInitializeSdkApi {
    private static final String TAG = TouTiaoInitialize.class.getSimpleName();
    private static final String CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdSdk";

    @Override
    public void init(Context context, PlatformData platformData) {
        // Same guard order as GDTInitialize: the class check runs first, so no TTAdSdk type is
        // touched when the SDK is missing.
        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            Log.i(TAG, String.format("can not find the class: %s", CLASS_NAME));
            return;
        }
        if (platformData == null) {
            AdLogger.log(TAG, "platformData = null");
            return;
        }
        AdLogger.log(TAG, platformData.appId);
        doInit(context, platformData.appId);
    }

    private static TTAdConfig buildConfig(Context context, String appID) {
        int directDownloadNetworkType = 4;//选择直接下载apk文件的网络类型，使用枚举与TTAdConstant.NETWORK_STATE_MOBILE等枚举对应即可
        int secondNeedShowCardNetwork = 3;//二次弹出可直接下载apk文件的网络类型，使用枚举与TTAdConstant.NETWORK_STATE_MOBILE等枚举对应即可
        // The debug flag is read from SDKConfiguration once, when this config is built, so
        // changing it later does not reach the SDK unless init runs again.
        return new TTAdConfig.Builder()
                .appId(appID)
                .useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                .allowShowNotify(true) //是否允许sdk展示通知栏提示,若设置为false则会导致通知不显示以及通知相关的广告无法展示
                .debug(SDKConfiguration.getDebug())
                .directDownloadNetworkType(new int[]{directDownloadNetworkType, secondNeedShowCardNetwork}) //允许直接下载的网络状态集合,没有设置的网络下点击下载apk会有二次确认弹窗，弹窗中会披露应用信息
                .supportMultiProcess(true)//是否支持多进程，true支持
                .needClearTaskReset()
                .build();
    }

    private static void doInit(Context context, String appID) {
        // Unlike GDTInitialize, the context is passed as given rather than converted with
        // getApplicationContext.
        TTAdSdk.init(
                context,
                buildConfig(context, appID),
                new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {
                        AdLogger.log(TAG, "success: TouTiao");
                    }

                    @Override
                    public void fail(int code, String msg) {
                        // A failed init is only logged: there is no retry, and no error is
                        // reported to the caller.
                        AdLogger.log(TAG, "fail:  code = " + code + " msg = " + msg);
                    }
                }
        );
    }
}
