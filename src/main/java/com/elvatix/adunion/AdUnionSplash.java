/*
 * A stateless pass-through that forwards the activity, container, position id and listener to
 * SplashAdController's shared instance.
 */
package com.elvatix.adunion;

import android.app.Activity;
import android.view.ViewGroup;

import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.mads.splash.SplashAdController;

/**
 * A splash ad shown in the given container.
 */
public class AdUnionSplash {
    public void loadSplashAd(Activity activity, ViewGroup container, String posId, OnAuSplashAdListener listener) {
        SplashAdController.getInstance().loadSplashAd(activity, container, posId, listener);
    }
}
