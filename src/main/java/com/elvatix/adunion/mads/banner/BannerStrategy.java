/*
 * Runs the fallback chain for one banner position. loadBanner saves the activity, wraps the
 * listener and starts at the current index through the inherited loadAd, which reaches loadAdImpl
 * for one platform. When a platform cannot be created or reports failure, retryNumber grows and
 * loadNextAdPosition moves to the next platform. Once retryNumber reaches total, the failure goes
 * to the app and the counter resets; a success also resets it. index, total and retryNumber come
 * from BaseStrategy and are shared by these callbacks.
 */
package com.elvatix.adunion.mads.banner;

import android.app.Activity;
import android.view.View;

import lib.support.common.util.AdLoadLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.mads.banner.api.AuBannerApi;
import com.elvatix.adunion.mads.base.BaseStrategy;

import java.lang.ref.WeakReference;

/**
 * Banner ad strategy
 */
class BannerStrategy extends BaseStrategy {
    private static final String TAG = BannerStrategy.class.getSimpleName();

    private AuBannerApi bannerApi;
    /**
     * Held weakly, so this strategy, which the controller keeps, does not keep an activity alive.
     */
    private WeakReference<Activity> activityWeakReference;
    private BannerListenerWrapper listenerWrapper;

    public BannerStrategy(AdPositionMeta adPositionMeta) {
        super(adPositionMeta);
    }

    public void loadBanner(Activity activity, OnAuBannerAdListener listener) {
        activityWeakReference = new WeakReference<>(activity);
        // A new wrapper is made for each load call. Callbacks from an earlier load still in flight
        // read this field, so they reach the newest listener.
        listenerWrapper = new BannerListenerWrapper(listener);

        if (null == adPositionMeta) {
            listenerWrapper.onBannerFailed(AdUnionErrorCode.NO_AD);
            return;
        }
        if (hasAdPositionData()) {
            loadAd(index);
        } else {
            listenerWrapper.onBannerFailed(AdUnionErrorCode.NO_PLATFORM_FOUND);
        }
    }

    @Override
    protected void loadAdImpl(final AdPosition adPosition) {
        bannerApi = BannerFactory.getInstance().createApi(adPosition);
        if (null == bannerApi) {
            retryNumber++;
            // With total 3, the first and second consecutive failures move to the next position.
            // The third reports to the app and resets the counter to 0.
            if (retryNumber >= total) {
                // A creation failure reports a message naming the platform of this position, not
                // an error from the platform itself.
                listenerWrapper.onBannerFailed(AdUnionErrorCode.getNoPlatformFound(adPosition.platformName));
                retryNumber = 0;
            } else {
                loadNextAdPosition();
            }
            return;
        }
        // The request is counted before the activity check, so it is recorded even if no load
        // follows.
        StatUtils.statAdRequestEvent(adPosition, "1");
        // If the activity has been collected, this returns with no callback and no retry.
        if ((null == activityWeakReference) || (null == activityWeakReference.get())) {
            return;
        }
        bannerApi.loadBanner(activityWeakReference.get(), adPosition, new OnAuBannerAdListener() {
            @Override
            public void onBannerClicked() {
                listenerWrapper.onBannerClicked();
            }

            @Override
            public void onBannerClosed() {
                listenerWrapper.onBannerClosed();
            }

            @Override
            public void onBannerFailed(String msg) {
                retryNumber++;
                // Logged with the updated count and the current index before the next step is
                // chosen.
                AdLoadLogger.logLoadFailed(TAG, retryNumber, index, adPosition, msg);
                if (retryNumber >= total) {
                    listenerWrapper.onBannerFailed(msg);
                    retryNumber = 0;
                } else {
                    loadNextAdPosition();
                }
            }

            @Override
            public void onBannerLoaded(View view) {
                listenerWrapper.onBannerLoaded(view);
                //Clear number of failures when load success
                retryNumber = 0;
                AdLoadLogger.logLoadSuccess(TAG, adPosition);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (null != bannerApi) {
            // bannerApi holds only the most recently created platform API, so that is the one
            // released.
            bannerApi.onDestroy();
        }
    }
}
