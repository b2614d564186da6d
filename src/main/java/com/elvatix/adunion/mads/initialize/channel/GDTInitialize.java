/*
 * Initializes GDTAdSdk with the application context and the platform's appId, and does nothing
 * more than log when the SDK class is absent at runtime or no platform data is given.
 */
package com.elvatix.adunion.mads.initialize.channel;

import android.content.Context;
import android.util.Log;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.elvatix.adunion.core.model.PlatformData;
import com.elvatix.adunion.mads.initialize.api.IInitializeSdkApi;
import com.qq.e.comm.managers.GDTAdSdk;

/**
 * 广点通媒体SDK初始化
 */
public class GDTInitialize implements IInitializeSdkApi {
    private static final String TAG = GDTInitialize.class.getSimpleName();
    private static final String CLASS_NAME = "com.qq.e.comm.managers.GDTAdSdk";

    @Override
    public void init(Context context, PlatformData platformData) {
        // The class check comes first, so the GDTAdSdk reference below is never reached when the
        // SDK is not bundled; this case logs through android Log instead of AdLogger.
        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            Log.i(TAG, String.format("can not find the class: %s", CLASS_NAME));
            return;
        }
        if (platformData == null) {
            AdLogger.log(TAG, "platformData = null");
            return;
        }
        AdLogger.log(TAG, platformData.appId);
        GDTAdSdk.init(context.getApplicationContext(), platformData.appId);
    }
}
