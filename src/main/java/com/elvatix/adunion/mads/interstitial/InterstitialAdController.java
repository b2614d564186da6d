/*
 * Entry point for interstitial ads keyed by position id, reached through a lazily created
 * singleton. preload records the caller's listener, checks that the SDK has an application context
 * and is not running in a config environment, looks up the position's metadata, and then creates
 * or reuses an InterstitialAdStrategy in strategyMap to run the load. Each failure found before a
 * strategy is reached goes to the listener on the main thread. show forwards to the stored
 * strategy, and onDestroy tears it down and forgets the listener.
 */
package com.elvatix.adunion.mads.interstitial;

import android.app.Activity;

import lib.support.common.util.ConfigEnvChecker;
import lib.support.common.util.MainThreadUtils;
import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.data.AdPlatformManager;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;
import com.elvatix.adunion.mads.base.BaseController;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class InterstitialAdController extends BaseController {
    private static final String TAG = InterstitialAdController.class.getSimpleName();

    private Map<String, InterstitialAdStrategy> strategyMap = new ConcurrentHashMap<>();
    private WeakHashMap<String, OnAuInterstitialAdListener> listenerMap = new WeakHashMap<>();

    private static class Holder {
        private static final InterstitialAdController INSTANCE = new InterstitialAdController();
    }

    public static InterstitialAdController getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Each failure found inside preload comes back through this post to the main thread, and a
     * null listener is silently skipped.
     */
    private static void interstitialRunOnMainThread(final OnAuInterstitialAdListener listener, final String message) {
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onInterstitialLoadFailed(message);
                }
            }
        });
    }

    @Override
    public void onDestroy(String positionId) {
        if (positionId == null) {
            return;
        }
        // The strategy is destroyed before it is removed, so it can detach its listener and let
        // its channel api release resources.
        if (strategyMap != null && strategyMap.get(positionId) != null) {
            strategyMap.get(positionId).onDestroy();
            strategyMap.remove(positionId);
        }

        if (listenerMap != null) {
            listenerMap.remove(positionId);
        }
    }

    public void preload(final Activity activity, final String posId, OnAuInterstitialAdListener listener) {
        // The listener is stored before any check runs, so even after a failed preload, show can
        // still report "AD not ready now!" to it.
        listenerMap.put(posId, listener);
        String message = null;
        if (SDKConfiguration.getApplicationContext() == null) {
            message = "Mob4399 SDK need initialization first";
        } else if (ConfigEnvChecker.isConfigEnvironment(SDKConfiguration.getApplicationContext())) {
            message = "当前处于配置环境，无法播放广告";
        } else {
            AdPositionMeta adPositionMeta = AdPlatformManager.getAdPositionMeta("3", posId);
            AdLogger.log(TAG, "positionId = " + posId + ", adPositionMeta = " + adPositionMeta);
            if (adPositionMeta != null) {
                // A strategy left by an earlier preload for the same posId is reused along with
                // its state; only the listener passed in is new.
                InterstitialAdStrategy interstitialAdStrategy = strategyMap.get(posId);
                if (interstitialAdStrategy == null) {
                    interstitialAdStrategy = new InterstitialAdStrategy(adPositionMeta);
                    strategyMap.put(posId, interstitialAdStrategy);
                }
                if (interstitialAdStrategy != null) {
                    interstitialAdStrategy.loadInterstitial(activity, listenerMap.get(posId));
                }
                // This return skips the shared failure path below, which is reached only when one
                // of the branches has set message.
                return;
            } else {
                message = "Can not load ad,please check the posId is correct";
            }
        }
        interstitialRunOnMainThread(listener, message);
    }

    public void show(String posId) {
        // With no strategy, because no preload found metadata or onDestroy ran, the failure is
        // reported directly on the calling thread, not posted to the main thread as preload's
        // failures are.
        InterstitialAdStrategy interstitialAdStrategy = strategyMap.get(posId);
        if (interstitialAdStrategy != null) {
            interstitialAdStrategy.show();
        } else {
            // call the failed-callback
            OnAuInterstitialAdListener listener = listenerMap.get(posId);
            if (listener != null) {
                listener.onInterstitialLoadFailed("AD not ready now!");
            }
        }
    }
}
