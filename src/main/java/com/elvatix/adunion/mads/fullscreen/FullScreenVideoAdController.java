/*
 * Keeps one FullScreenVideoAdStrategy and one caller listener per position id inside a
 * process-wide singleton. preload runs three checks in order: that the SDK context exists, that
 * the config-environment check is false, and that position meta is registered under the "6" key.
 * Any failed check goes to the listener on the main thread; otherwise preload creates the strategy
 * for that id on first use and calls its loadVideo. isReady and show read the same strategy map,
 * so preload has to come first, and onDestroy drops both entries so a later preload builds a fresh
 * strategy.
 */
package com.elvatix.adunion.mads.fullscreen;

import android.app.Activity;

import lib.support.common.util.ConfigEnvChecker;
import lib.support.common.util.MainThreadUtils;
import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.data.AdPlatformManager;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.adunion.mads.base.BaseController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FullScreenVideoAdController extends BaseController {
    private static final String TAG = FullScreenVideoAdController.class.getSimpleName();

    /**
     * Concurrent map keyed by position id; one strategy is reused across repeated preloads of the
     * same id, so its index and ready state carry over until onDestroy removes it.
     */
    private Map<String, FullScreenVideoAdStrategy> strategyMap = new ConcurrentHashMap<>();
    /**
     * Filled before any check in preload, so show can still report a failure for an id whose
     * preload stopped early; a later preload for the same id replaces the entry.
     */
    private Map<String, OnAuFullScreenVideoAdListener> listenerMap = new HashMap<>();

    /**
     * Posts the failure to the main thread so preload's error callbacks arrive on the same thread
     * as the strategy's; a null listener makes this a no-op.
     */
    private static void fullScreenVideoRunOnMainThread(final OnAuFullScreenVideoAdListener listener, final String errorMsg) {
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onVideoAdFailed(errorMsg);
                }
            }
        });
    }

    /**
     * Holder idiom: the instance is created on first call, and class initialisation makes that
     * creation happen once.
     */
    public static FullScreenVideoAdController getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * False when preload never got past its checks for this id or onDestroy has removed it;
     * otherwise the answer comes from the strategy.
     */
    public boolean isReady(String positionId) {
        FullScreenVideoAdStrategy fullScreenVideoAdStrategy = strategyMap.get(positionId);
        if (fullScreenVideoAdStrategy != null)
            return fullScreenVideoAdStrategy.isReady();

        return false;
    }

    public void preload(final Activity activity, final String posId, final int orientation, final OnAuFullScreenVideoAdListener listener) {
        listenerMap.put(posId, listener);
        if (SDKConfiguration.getApplicationContext() == null) {
            fullScreenVideoRunOnMainThread(listener, "Mob4399 SDK need initialization first");
            return;
        }

        if (ConfigEnvChecker.isConfigEnvironment(SDKConfiguration.getApplicationContext())) {
            fullScreenVideoRunOnMainThread(listener,
                    "\u5f53\u524d\u5904\u4e8e\u914d\u7f6e\u73af\u5883\uff0c\u65e0\u6cd5\u64ad\u653e\u5e7f\u544a");
            return;
        }

        // A null result means the id is unknown for the "6" key, so loading stops before any
        // strategy exists.
        AdPositionMeta adPositionMeta = AdPlatformManager.getAdPositionMeta("6", posId);
        AdLogger.log(TAG, "positionId = " + posId + ", adPositionMeta = " + adPositionMeta);
        if (adPositionMeta == null) {
            fullScreenVideoRunOnMainThread(listener, "Can not load ad,please check the posId is correct");
            return;
        }

        // Only the first successful preload builds the strategy, so it keeps the meta it was built
        // with on later calls.
        FullScreenVideoAdStrategy fullScreenVideoAdStrategy = strategyMap.get(posId);
        if (fullScreenVideoAdStrategy == null) {
            fullScreenVideoAdStrategy = new FullScreenVideoAdStrategy(adPositionMeta);
            strategyMap.put(posId, fullScreenVideoAdStrategy);
        }

        fullScreenVideoAdStrategy.loadVideo(activity, orientation, listenerMap.get(posId));
    }

    public void show(Activity activity, String positionId) {
        FullScreenVideoAdStrategy fullScreenVideoAdStrategy = strategyMap.get(positionId);

        if (fullScreenVideoAdStrategy != null) {
            fullScreenVideoAdStrategy.show(activity);
        } else {
            OnAuFullScreenVideoAdListener listener = listenerMap.get(positionId);
            if (listener != null) listener.onVideoAdFailed("AD not ready now!");
        }
    }

    @Override
    public void onDestroy(String positionId) {
        // A null id is ignored; the strategy is destroyed before removal so its listener is
        // detached and its api released.
        if (null == positionId) return;

        if (strategyMap != null && strategyMap.get(positionId) != null) {
            strategyMap.get(positionId).onDestroy();
            strategyMap.remove(positionId);
        }
        if (listenerMap != null){
            listenerMap.remove(positionId);
        }
    }

    private static class Holder {
        private static final FullScreenVideoAdController INSTANCE = new FullScreenVideoAdController();
    }
}
