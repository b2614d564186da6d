// Plain stand-in for the ByteDance Pangle ad SDK, written for this project from its callers; not the vendor's code.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {
    public static boolean stubFailLoads;

    private static final TTAdManager MANAGER = new TTAdManager();

    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        // Always succeeds, posted to the main thread; the real init can fail.
        new Handler(Looper.getMainLooper()).post(callback::success);
    }

    public static void updateAdConfig(TTAdConfig config) {
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }
}
