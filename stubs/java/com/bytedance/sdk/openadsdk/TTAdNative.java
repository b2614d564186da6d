// Plain stand-in for the ByteDance Pangle ad SDK, written for this project from its callers; not the vendor's code.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public final class TTAdNative {
    private static final int NO_AD_CODE = 1;
    private static final String NO_AD_MSG = "stand-in: no ad";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadNativeExpressAd(slot, listener);
    }

    /**
     * The slot is ignored and no request is sent. One ad, or error 1 when TTAdSdk.stubFailLoads is
     * set, is posted to the main thread.
     */
    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        handler.post(() -> {
            if (TTAdSdk.stubFailLoads) {
                listener.onError(NO_AD_CODE, NO_AD_MSG);
            } else {
                listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context)));
            }
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        handler.post(() -> {
            if (TTAdSdk.stubFailLoads) {
                listener.onError(NO_AD_CODE, NO_AD_MSG);
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        handler.post(() -> {
            if (TTAdSdk.stubFailLoads) {
                listener.onError(NO_AD_CODE, NO_AD_MSG);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /**
     * The stub ignores timeoutMillis and never calls onTimeout. Pangle calls onTimeout when no
     * splash ad arrives in time.
     */
    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeoutMillis) {
        handler.post(() -> {
            if (TTAdSdk.stubFailLoads) {
                listener.onError(NO_AD_CODE, NO_AD_MSG);
            } else {
                listener.onSplashAdLoad(new TTSplashAd(context));
            }
        });
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}
