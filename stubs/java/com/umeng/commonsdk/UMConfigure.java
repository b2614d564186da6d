// Plain stand-in for the Umeng common SDK, written for this project from its callers; not the vendor's code.
package com.umeng.commonsdk;

import android.content.Context;

/** Connects to nothing: only records that it was pre-initialised and initialised. */
public final class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean preInitialized;
    private static boolean initialized;

    private UMConfigure() {
    }

    public static synchronized void preInit(Context context, String appKey, String channel) {
        preInitialized = true;
    }

    public static synchronized void init(Context context, String appKey, String channel, int deviceType,
            String pushSecret) {
        initialized = true;
    }

    public static synchronized boolean isPreInitialized() {
        return preInitialized;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
