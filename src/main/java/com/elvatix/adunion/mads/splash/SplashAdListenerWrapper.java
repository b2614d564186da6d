/*
 * Adapter around an optional caller listener: each splash event is logged, then forwarded if a
 * listener is set. When needStat is on, clicks and exposures are also reported to StatUtils with
 * the stored ad position.
 */
package com.elvatix.adunion.mads.splash;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.mads.base.BaseListenerWrapper;

public class SplashAdListenerWrapper extends BaseListenerWrapper implements OnAuSplashAdListener {

    private static final String TAG = "au4399-splash";

    private OnAuSplashAdListener listener;

    public SplashAdListenerWrapper() {
        super();
    }

    /**
     * BaseSplash passes true so channel events are counted; SplashAdStrategy uses the no-argument
     * form.
     */
    public SplashAdListenerWrapper(boolean needStat) {
        super(needStat);
    }

    @Override
    public void onSplashClicked() {
        AdLogger.log(TAG, "splash ad click");
        if (needStat) {
            StatUtils.statAdClickEvent(adPosition, "2");
        }

        if (listener != null) {
            listener.onSplashClicked();
        }
    }

    /**
     * Dismissals and load failures are never sent to StatUtils, whatever needStat holds.
     */
    @Override
    public void onSplashDismissed() {
        AdLogger.log(TAG, "splash ad dismissed");
        if (listener != null) {
            listener.onSplashDismissed();
        }
    }

    @Override
    public void onSplashExposure() {
        AdLogger.log(TAG, "splash ad show");
        if (needStat) {
            StatUtils.statAdShowEvent(adPosition, "2");
        }

        if (listener != null) {
            listener.onSplashExposure();
        }
    }

    @Override
    public void onSplashLoadFailed(String message) {
        AdLogger.log(TAG, message);
        if (listener != null) {
            listener.onSplashLoadFailed(message);
        }
    }

    /**
     * May be null; every callback checks it before forwarding.
     */
    public void setListener(OnAuSplashAdListener listener) {
        this.listener = listener;
    }
}
