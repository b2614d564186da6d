/*
 * Wraps the app's OnAuBannerAdListener, logging every banner event under one tag and then
 * forwarding it unchanged. Each callback checks for a null listener, so BannerStrategy can create
 * and call a wrapper even when the app gave no listener.
 */
package com.elvatix.adunion.mads.banner;

import android.view.View;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.mads.base.BaseListenerWrapper;

public class BannerListenerWrapper extends BaseListenerWrapper implements OnAuBannerAdListener {
    private OnAuBannerAdListener listener;

    private static final String TAG = "au4399-banner";

    public BannerListenerWrapper(OnAuBannerAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBannerClicked() {
        AdLogger.log(TAG, "Banner ad clicked");
        if (null != listener) {
            listener.onBannerClicked();
        }
    }

    @Override
    public void onBannerClosed() {
        AdLogger.log(TAG, "Banner ad closed");
        if (null != listener) {
            listener.onBannerClosed();
        }
    }

    @Override
    public void onBannerFailed(String msg) {
        // The failure text itself is logged, so the log shows exactly the message the app
        // receives.
        AdLogger.log(TAG, msg);
        if (null != listener) {
            listener.onBannerFailed(msg);
        }
    }

    @Override
    public void onBannerLoaded(View view) {
        AdLogger.log(TAG, "Banner ad loaded");
        if (null != listener) {
            listener.onBannerLoaded(view);
        }
    }
}
