package com.elvatix.adunion.mads.reward;

import android.app.Activity;

import lib.support.common.util.ConfigEnvChecker;
import lib.support.common.util.MainThreadUtils;
import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.data.AdPlatformManager;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.mads.base.BaseController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * The reward video ad controller
 */
public class RewardVideoAdController extends BaseController {
    private static final String TAG = "RewardVideoAdController";
    //The AdStrategy which implement the RewardVideoAd fetching logic
    private Map<String, RewardVideoAdStrategy> strategyMap = new ConcurrentHashMap<>();
    private Map<String, OnAuRewardVideoAdListener> listenerMap = new HashMap<>();

    private RewardVideoAdController() {

    }

    /**
     * Create the controller (singleton)
     *
     * @return Instance of the controller
     */
    public static RewardVideoAdController getInstance() {
        // Holder idiom: the instance is created on the first call, and class initialisation makes
        // that thread-safe.
        return RewardVideoAdController.Holder.INSTANCE;
    }

    private static void rewardVideoRunOnMainThread(final OnAuRewardVideoAdListener listener, final String errorMsg) {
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
     * Check if the ad is ready to play
     *
     * @param posId ad position id
     * @return ready or not
     */
    public boolean isReady(String posId) {
        // False for an unknown posId or one never preloaded.
        RewardVideoAdStrategy adStrategy = strategyMap.get(posId);

        if (adStrategy != null) {
            return adStrategy.isReady();
        }
        return false;
    }

    /**
     * onDestroy
     *
     * @param posId ad position id
     */
    @Override
    public void onDestroy(String posId) {
        if (posId == null) {
            return;
        }
        // Destroys the strategy before removing it, so its api is released. After this, show() for
        // the same id finds no strategy or listener and reports nothing.
        if (strategyMap != null && strategyMap.get(posId) != null) {
            strategyMap.get(posId).onDestroy();
            strategyMap.remove(posId);
        }
        if (listenerMap != null) {
            listenerMap.remove(posId);
        }

    }

    /**
     * Preload a video ad
     *
     * @param activity Current activity using the video ad
     * @param posId    ad position id
     * @param listener listener
     */
    public void preload(Activity activity, String posId, OnAuRewardVideoAdListener listener) {
        // Registered before the environment checks, so a later show() can still report to this
        // listener even when preload failed.
        listenerMap.put(posId, listener);

        // check env
        String errorMsg = null;
        if (SDKConfiguration.getApplicationContext() == null) {
            //The context is empty, probably the user forgot to initialize
            errorMsg = "Mob4399 SDK need initialization first";
        } else if (ConfigEnvChecker.isConfigEnvironment(SDKConfiguration.getApplicationContext())) {
            errorMsg = "当前处于配置环境，无法播放广告";
        } else {
            AdPositionMeta adPositionMeta = AdPlatformManager.getAdPositionMeta("5", posId);
            AdLogger.log(TAG, "positionId = " + posId + ", adPositionMeta = " + adPositionMeta);
            if (adPositionMeta != null) {
                RewardVideoAdStrategy strategy = strategyMap.get(posId);

                // One strategy per posId. A later preload reuses it, with its original meta, and
                // passes it the newest listener.
                if (strategy == null) {
                    strategy = new RewardVideoAdStrategy(adPositionMeta);
                    strategyMap.put(posId, strategy);
                }
                if (strategy != null) {
                    strategy.loadVideo(activity, listenerMap.get(posId));
                }
                // Load results arrive through the strategy's callbacks, so the error callback
                // below runs only for the failed checks.
                return;
            } else {
                errorMsg = "Can not load ad,please check the posId is correct";
            }

        }
        // A null listener is allowed; the posted Runnable then reports to no one.
        rewardVideoRunOnMainThread(listener, errorMsg);
    }

    /**
     * Show a video ad
     *
     * @param activity Current activity using the video ad
     * @param posId    ad position id
     */
    public void show(Activity activity, String posId) {
        RewardVideoAdStrategy strategy = strategyMap.get(posId);
        if (strategy != null) {
            strategy.show(activity);
        } else {
            // This failure is reported at once on the caller's thread, unlike preload errors,
            // which are posted to the main thread.
            OnAuRewardVideoAdListener listener = listenerMap.get(posId);
            if (listener != null) {
                listener.onVideoAdFailed("AD not ready now!");
            }
        }
    }

    private static class Holder {
        private static final RewardVideoAdController INSTANCE = new RewardVideoAdController();
    }
}
