/*
 * Loads native ads by union position id. It looks up the position's configuration, keeps one
 * NativeStrategy and the latest listener for each id, and hands the load to that strategy. Errors
 * found before a strategy is reached are posted to the listener on the main thread. onDestroy
 * tears down and forgets both the strategy and the listener for an id, so the next load for that
 * id starts with a fresh strategy.
 */
package com.elvatix.adunion.mads.nativead;

import android.app.Activity;

import lib.support.common.util.ConfigEnvChecker;
import lib.support.common.util.MainThreadUtils;
import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.data.AdPlatformManager;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.mads.base.BaseController;
import com.elvatix.adunion.model.NativeAdSize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeAdController extends BaseController {
    private static final String TAG = NativeAdController.class.getSimpleName();

    /**
     * Strategies are cached per position id, so repeated loads for one id reuse the same strategy
     * and whatever retry state it carries.
     */
    private Map<String, NativeStrategy> strategyMap;
    private Map<String, AuNativeAdListener> listenerMap;

    public NativeAdController() {
        strategyMap = new ConcurrentHashMap<>();
        listenerMap = new HashMap<>();
    }

    public static NativeAdController getInstance() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        private static final NativeAdController INSTANCE = new NativeAdController();
    }

    /**
     * Posts the error so the caller gets these early failures on the main thread; a null listener
     * turns it into a no-op.
     */
    private static void nativeRunOnMainThread(final AuNativeAdListener listener, final String msg) {
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onNativeAdError(msg);
                }
            }
        });
    }

    public void loadNativeAd(Activity activity, String unionPosId, NativeAdSize nativeAdSize, AuNativeAdListener listener) {
        // The listener is stored before any check, so it stays registered even when the load fails
        // early; a later call for the same id replaces it.
        listenerMap.put(unionPosId, listener);
        if (null == SDKConfiguration.getApplicationContext()) {
            nativeRunOnMainThread(listener, "Mob4399 SDK need initialization first");
            return;
        }
        AdPositionMeta metaData = AdPlatformManager.getAdPositionMeta("4", unionPosId);
        // 兼容配置环境
        if (ConfigEnvChecker.isConfigEnvironment(SDKConfiguration.getApplicationContext())) {
            nativeRunOnMainThread(listener, "当前处于配置环境，无法播放广告");
            return;
        }
        AdLogger.log(TAG, "positionId = " + unionPosId + ", adPositionMeta = " + metaData);
        if (metaData == null) {
            nativeRunOnMainThread(listener, "Can not load ad,please check the posId is correct");
            return;
        }

        // Only the first load for an id builds a strategy from its metadata; later loads reuse
        // that strategy with the metadata it was built from, whatever the lookup above returned.
        NativeStrategy strategy = strategyMap.get(unionPosId);
        if (strategy == null) {
            strategy = new NativeStrategy(metaData);
            strategyMap.put(unionPosId, strategy);
        }
        if (strategy != null) {
            strategy.loadNativeAd(activity, nativeAdSize, listenerMap.get(unionPosId));
        }
    }

    @Override
    public void onDestroy(String unionPositionId) {
        // Null ids are ignored, and an unknown id finds nothing to remove.
        if (unionPositionId == null) {
            return;
        }
        if (strategyMap != null) {
            if (strategyMap.get(unionPositionId) != null) {
                strategyMap.get(unionPositionId).onDestroy();
                strategyMap.remove(unionPositionId);
            }
        }
        if (listenerMap != null) {
            listenerMap.remove(unionPositionId);
        }
    }
}
