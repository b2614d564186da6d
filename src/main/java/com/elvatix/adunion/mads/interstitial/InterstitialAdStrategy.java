/*
 * Loads an interstitial for one position meta, moving through its ad positions through
 * BaseStrategy until one channel succeeds or every attempt has failed. loadInterstitial must run
 * first: it stores the Activity weakly and builds the InterstitialListenerWrapper that loadAdImpl
 * and show rely on, then starts loading at the current index. loadAdImpl creates the channel api
 * through InterstitialFactory and wraps its callbacks. Each failure increments retryNumber and
 * tries the next position until retryNumber reaches total, at which point the caller hears the
 * failure and the counter resets. A success marks the strategy ready and resets the counter.
 */
package com.elvatix.adunion.mads.interstitial;

import android.app.Activity;

import lib.support.common.util.AdLoadLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;
import com.elvatix.adunion.mads.base.BaseStrategy;
import com.elvatix.adunion.mads.interstitial.api.AuInterstitialAdApi;
import com.elvatix.adunion.mads.interstitial.channel.InterstitialListenerWrapper;

import java.lang.ref.WeakReference;

public class InterstitialAdStrategy extends BaseStrategy {
    private static final String TAG = InterstitialAdStrategy.class.getSimpleName();

    /**
     * Held weakly because the strategy lives in the controller's singleton map; if the Activity
     * has been collected by the time loadAdImpl runs, the load fails with "The parameter cannot be
     * null".
     */
    private WeakReference<Activity> activityWeakRef;
    AuInterstitialAdApi api;
    private InterstitialListenerWrapper listenerWrapper;

    public InterstitialAdStrategy(AdPositionMeta positionMeta) {
        super(positionMeta);
    }

    @Override
    protected void loadAdImpl(final AdPosition adPosition) {
        // The position is set first, so every wrapper callback from this attempt carries the
        // position being tried.
        listenerWrapper.setAdPosition(adPosition);
        api = InterstitialFactory.getInstance().createApi(adPosition);
        if (api == null) {
            // Example with total 3: if no channel class can be instantiated at the first position,
            // retryNumber becomes 1 and the next position is tried; after the third such failure
            // it reaches 3, the caller gets the no-platform error, and the counter is reset.
            retryNumber++;
            if (retryNumber >= total) {
                listenerWrapper.onInterstitialLoadFailed(AdUnionErrorCode.getNoPlatformFound(adPosition.platformName));
                retryNumber = 0;
            } else {
                loadNextAdPosition();
            }
            return;
        }

        Activity activity = null;
        if (activityWeakRef != null) {
            activity = activityWeakRef.get();
        }
        // This failure neither increments retryNumber nor moves to another position.
        if (activity == null) {
            listenerWrapper.onInterstitialLoadFailed("The parameter cannot be null");
            return;
        }
        api.loadInterstitial(activity, adPosition, new OnAuInterstitialAdListener() {

            @Override
            public void onInterstitialLoadFailed(String message) {
                // resetAdStatus runs before the failure is counted, so the position that failed is
                // not left marked as loaded.
                resetAdStatus();
                retryNumber++;
                AdLoadLogger.logLoadFailed(TAG, retryNumber, index, adPosition, message);
                if (retryNumber >= total) {
                    listenerWrapper.onInterstitialLoadFailed(message);
                    retryNumber = 0;
                } else {
                    loadNextAdPosition();
                }
            }

            @Override
            public void onInterstitialLoaded() {
                setReady();
                listenerWrapper.onInterstitialLoaded();
                retryNumber = 0;
                AdLoadLogger.logLoadSuccess(TAG, adPosition);
            }

            @Override
            public void onInterstitialClicked() {
                listenerWrapper.onInterstitialClicked();
            }

            @Override
            public void onInterstitialClosed() {
                // A close calls resetAdStatus just as a failure does, before the caller is told of
                // the close.
                resetAdStatus();
                listenerWrapper.onInterstitialClosed();
            }
        });
    }

    public void loadInterstitial(Activity activity, OnAuInterstitialAdListener listener) {
        activityWeakRef = new WeakReference<>(activity);
        // The anonymous callbacks in loadAdImpl read this field each time they fire, so late
        // callbacks from an earlier load reach the newest listener.
        listenerWrapper = new InterstitialListenerWrapper();
        listenerWrapper.setListener(listener);
        if (adPositionMeta == null) {
            listenerWrapper.onInterstitialLoadFailed("Can not load ad,please check the posId is correct");
        } else {
            if (hasAdPositionData()) {
                loadAd(index);
            } else {
                listenerWrapper.onInterstitialLoadFailed("Not found the target ad platform");
            }
        }
    }

    @Override
    public void onDestroy() {
        if (listenerWrapper != null) {
            listenerWrapper.setListener(null);
        }
        if (api != null) {
            api.onDestroy();
        }
    }

    public void show() {
        // show depends only on api being set, which happens as soon as a channel instance is
        // created, not when its ad reports loaded.
        if (api != null) {
            api.show();
        } else {
            listenerWrapper.onInterstitialLoadFailed("AD not ready now!");
        }
    }
}
