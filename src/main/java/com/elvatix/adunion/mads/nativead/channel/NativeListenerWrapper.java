/*
 * Relays native ad events to the caller's listener on the main thread, logging each one. When
 * needStat is set, it also records click and exposure statistics for adPosition. The listener is
 * read inside each posted runnable, so setListener(null) drops any event that has not yet run;
 * NativeStrategy.onDestroy uses this to detach the caller.
 */
package com.elvatix.adunion.mads.nativead.channel;

import android.view.View;

import lib.support.common.util.MainThreadUtils;
import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.mads.base.BaseListenerWrapper;

/**
 * 自渲染广告的监听代理
 */
public class NativeListenerWrapper extends BaseListenerWrapper implements AuNativeAdListener {
    private static final String TAG = "au4399-native";

    private AuNativeAdListener listener;

    public NativeListenerWrapper() {
    }

    public NativeListenerWrapper(boolean needStat) {
        super(needStat);
    }

    @Override
    public void onNativeAdClicked() {
        AdLogger.log(TAG, "native ad click");
        // Stats are recorded on the calling thread before posting, so they are counted even if the
        // listener has been detached.
        if (needStat) {
            StatUtils.statAdClickEvent(adPosition, "4");
        }
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdClicked();
                }
            }
        });
    }

    @Override
    public void onNativeAdClosed() {
        AdLogger.log(TAG, "native ad close");
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdClosed();
                }
            }
        });
    }

    @Override
    public void onNativeAdError(final String error) {
        // Errors, closes and loads are only logged; stats cover clicks and exposures alone.
        AdLogger.log(TAG, error);
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdError(error);
                }
            }
        });
    }

    @Override
    public void onNativeAdExposure() {
        AdLogger.log(TAG, "native ad exposure");
        if (needStat) {
            StatUtils.statAdShowEvent(adPosition, "4");
        }
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdExposure();
                }
            }
        });
    }

    @Override
    public void onNativeAdLoaded(final View disPlayView) {
        AdLogger.log(TAG, "native ad loaded");
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdLoaded(disPlayView);
                }
            }
        });
    }

    /**
     * Replacing the listener also redirects events that were posted but have not yet run.
     */
    public void setListener(AuNativeAdListener listener) {
        this.listener = listener;
    }
}
