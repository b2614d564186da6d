/*
 * Checks the arguments, stores the application context and debug flag in SDKConfiguration, and
 * starts the stat heartbeat once per process on the main thread. It then hands the app id and
 * listener to AdPlatformManager, which fetches the config.
 */
package com.elvatix.adunion;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.data.AdPlatformManager;
import com.elvatix.adunion.core.stat.StatHeartManager;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuInitListener;

import lib.support.common.util.MainThreadUtils;

/**
 * Entry of the ad-union SDK. Init may run again, from any thread: each run loads the config anew.
 */
public final class AdUnionSDK {
    /**
     * Read and written only inside main-thread runnables, so init calls from several threads still
     * start the heartbeat once.
     */
    private static boolean heartInitialized;

    private AdUnionSDK() {
    }

    public static void init(Context context, String appId, boolean debug, final OnAuInitListener listener) {
        String error = null;
        // A null context is reported ahead of an empty app id; either failure reaches the listener
        // on the main thread and stores nothing.
        if (context == null) {
            error = AdUnionErrorCode.NO_CONTEXT;
        } else if (TextUtils.isEmpty(appId)) {
            error = AdUnionErrorCode.NO_APP_ID;
        }
        if (error != null) {
            final String message = error;
            MainThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(message);
                }
            });
            return;
        }
        final Context applicationContext = context.getApplicationContext();
        SDKConfiguration.setApplicationContext(applicationContext);
        SDKConfiguration.setDebug(debug);
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!heartInitialized) {
                    heartInitialized = true;
                    // The cast requires the application context to be an Application instance.
                    StatHeartManager.getInstance().init((Application) applicationContext);
                }
            }
        });
        AdPlatformManager.initConfig(appId, listener);
    }
}
