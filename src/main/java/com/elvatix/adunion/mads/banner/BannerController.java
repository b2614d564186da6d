/*
 * Coordinates banner ads per position id as a single shared instance. createBannerInstance records
 * the caller's listener and creates one BannerStrategy for the position. It does this only when
 * the SDK has an application context, the app is not in a configuration environment, and metadata
 * exists for the position. loadBanner then hands the activity and the stored listener to that
 * strategy, so it must follow a successful create call to load anything. Both maps are keyed by
 * position id, and onDestroy clears both entries for one id.
 */
package com.elvatix.adunion.mads.banner;

import android.app.Activity;

import lib.support.common.util.ConfigEnvChecker;
import lib.support.common.util.MainThreadUtils;
import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.data.AdPlatformManager;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.mads.base.BaseController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BannerController extends BaseController {
    /**
     * Maps each position id to its strategy. One strategy is reused across repeated create calls
     * for the same id.
     */
    private Map<String, BannerStrategy> strategyMap;
    /**
     * Holds the listener last registered for each position id. A later create call for the same id
     * replaces it, and the stored value may be null.
     */
    private Map<String, OnAuBannerAdListener> listenerMap;

    public static final String TAG = "BannerController";

    /**
     * The holder idiom builds the instance lazily on the first getInstance call, and class
     * initialisation makes it happen once.
     */
    private static class Holder {
        private static final BannerController INSTANCE = new BannerController();
    }

    private BannerController() {
        strategyMap = new ConcurrentHashMap<>();
        listenerMap = new HashMap<>();
    }

    public static BannerController getInstance() {
        return Holder.INSTANCE;
    }

    public void createBannerInstance(String positionId, OnAuBannerAdListener listener) {
        // The listener is stored before any check, so even after a failed setup loadBanner will
        // later report to it.
        listenerMap.put(positionId, listener);

        String errorMsg;
        if (null == SDKConfiguration.getApplicationContext()) {
            errorMsg = AdUnionErrorCode.AD_SDK_NOT_INIT;
        } else {
            if (ConfigEnvChecker.isConfigEnvironment(SDKConfiguration.getApplicationContext())) {
                errorMsg = AdUnionErrorCode.AD_ENV_QUIT;
            }else {
                AdPositionMeta adPositionMeta = AdPlatformManager.getAdPositionMeta("1", positionId);
                AdLogger.log(new String[]{TAG, "4399 - positionId = " + positionId + ", adPositionMeta = " + adPositionMeta});

                if (null != adPositionMeta) {
                    BannerStrategy bannerStrategy = strategyMap.get(positionId);
                    // An existing strategy is kept, so a second create call for the same id leaves
                    // the first metadata and strategy in place.
                    if (null == bannerStrategy) {
                        bannerStrategy = new BannerStrategy(adPositionMeta);
                        strategyMap.put(positionId, bannerStrategy);
                    }
                    // Success returns with no callback; the listener hears back only after
                    // loadBanner runs.
                    return;
                } else {
                    errorMsg = AdUnionErrorCode.NO_AD;
                }
            }
        }
        // Failures are reported on the main thread, and only when a listener was given.
        bannerRunOnMainThread(listener, errorMsg);
    }

    /**
     * Re-checks the application context and the metadata but not the configuration environment. If
     * no strategy was stored for the id, it returns without calling the listener.
     */
    public void loadBanner(final Activity activity, final String positionId) {
        OnAuBannerAdListener listener = listenerMap.get(positionId);

        String errorMsg;
        if (null == SDKConfiguration.getApplicationContext()) {
            errorMsg = AdUnionErrorCode.AD_SDK_NOT_INIT;
            // These failures are delivered on the calling thread, unlike the failures in
            // createBannerInstance, which are posted to the main thread.
            if (null != listener) {
                listener.onBannerFailed(errorMsg);
            }
            return;
        }

        AdPositionMeta adPositionMeta = AdPlatformManager.getAdPositionMeta("1", positionId);
        if (null == adPositionMeta) {
            errorMsg = AdUnionErrorCode.NO_AD;
            if (null != listener) {
                listener.onBannerFailed(errorMsg);
            }
            return;
        }

        BannerStrategy bannerStrategy = strategyMap.get(positionId);
        if (null != bannerStrategy) {
            bannerStrategy.loadBanner(activity, listener);
        }
    }

    /**
     * The null check runs inside the runnable, so a task is posted to the main thread even when
     * there is no listener.
     */
    private static void bannerRunOnMainThread(final OnAuBannerAdListener listener, final String errorMsg) {
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onBannerFailed(errorMsg);
                }
            }
        });
    }

    @Override
    public void onDestroy(String adPositionId) {
        if (null == adPositionId) {
            return;
        }

        // The strategy is destroyed before it is removed, letting its platform API release its
        // resources.
        if (null != strategyMap && strategyMap.containsKey(adPositionId)) {
            strategyMap.get(adPositionId).onDestroy();
            strategyMap.remove(adPositionId);
        }
        if (null != listenerMap && listenerMap.containsKey(adPositionId)) {
            listenerMap.remove(adPositionId);
        }
    }
}
