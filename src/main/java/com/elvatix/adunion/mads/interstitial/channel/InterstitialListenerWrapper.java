/*
 * Wraps the caller's interstitial listener so that each callback is logged and then delivered on
 * the main thread. A callback is dropped when no listener is set. The channel classes call these
 * methods from SDK callbacks, and setListener(null), as the base class does on destroy, silences
 * later deliveries.
 */
package com.elvatix.adunion.mads.interstitial.channel;

import lib.support.common.util.AdLogger;
import lib.support.common.util.MainThreadUtils;

import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;
import com.elvatix.adunion.mads.base.BaseListenerWrapper;

public class InterstitialListenerWrapper extends BaseListenerWrapper implements OnAuInterstitialAdListener {

    private static final String TAG = "au4399-interstitial";

    /**
     * Read inside the posted runnables, so a listener cleared before a runnable runs receives
     * nothing.
     */
    private OnAuInterstitialAdListener listener;

    public InterstitialListenerWrapper() {

    }

    /**
     * needStat controls whether clicks are sent to stats; the no-argument constructor keeps the
     * base class's setting.
     */
    public InterstitialListenerWrapper(boolean needStat) {
        super(needStat);
    }

    @Override
    public void onInterstitialClicked() {
        AdLogger.log(TAG, "Interstitial ad clicked");
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialClicked();
                    // The click stat is recorded only when a listener is present and needStat is
                    // true. It uses the adPosition held by the base wrapper.
                    if (needStat) {
                        StatUtils.statAdClickEvent(adPosition, "3");
                    }
                }
            }
        });

    }

    @Override
    public void onInterstitialClosed() {
        AdLogger.log(TAG, "Interstitial ad closed");
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialClosed();
                }
            }
        });

    }

    @Override
    public void onInterstitialLoadFailed(final String message) {
        AdLogger.log(TAG, message);
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialLoadFailed(message);
                }
            }
        });
    }

    @Override
    public void onInterstitialLoaded() {
        AdLogger.log(TAG, "Interstitial ad loaded");
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialLoaded();
                }
            }
        });
    }

    public void setListener(OnAuInterstitialAdListener listener) {
        this.listener = listener;
    }
}
