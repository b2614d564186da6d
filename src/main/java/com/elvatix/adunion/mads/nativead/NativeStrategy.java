/*
 * Drives one native ad load across the platform positions configured for a single union position
 * id. loadNativeAd records the caller's activity (held weakly), size and listener, then starts
 * loading from the base strategy's current index. Each loadAdImpl call creates a channel api for
 * one position and preloads it. A failure moves on to the next position until retryNumber reaches
 * total; the last reason then goes to the caller and the counter resets.
 */
package com.elvatix.adunion.mads.nativead;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import lib.support.common.util.AdLoadLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.mads.base.BaseStrategy;
import com.elvatix.adunion.mads.nativead.api.AuNativeAdApi;
import com.elvatix.adunion.mads.nativead.channel.NativeListenerWrapper;
import com.elvatix.adunion.model.NativeAdSize;

import java.lang.ref.WeakReference;

public class NativeStrategy extends BaseStrategy {
    private static final String TAG = NativeStrategy.class.getSimpleName();
    /**
     * Held weakly so a cached strategy does not keep the activity alive; if it has been collected,
     * the load ends with an error.
     */
    private WeakReference<Activity> activityWeakReference;
    private NativeAdSize nativeAdSize;
    private AuNativeAdApi api;

    private NativeListenerWrapper listenerWrapper;

    public NativeStrategy(AdPositionMeta metaData) {
        super(metaData);
    }

    @Override
    protected void onDestroy() {
        // Detaches the caller first so callbacks that arrive during or after destroy are dropped;
        // the wrapper exists only once loadNativeAd has run.
        if (listenerWrapper != null) {
            listenerWrapper.setListener(null);
        }
        if (api != null) {
            api.onAdDestroy();
        }
    }

    @Override
    protected void loadAdImpl(final AdPosition position) {
        // listenerWrapper is created in loadNativeAd, so this method relies on that having run
        // first.
        listenerWrapper.setAdPosition(position);
        api = NativeAdFactory.getInstance().createApi(position);
        Log.i(TAG, "load ad className =" + position + ", api =" + api);
        // A missing channel counts as a failed attempt: with total 2, the first null api moves to
        // the next position and a second one reports that no platform was found.
        if (api == null) {
            retryNumber++;
            if (retryNumber >= total) {
                listenerWrapper.onNativeAdError(AdUnionErrorCode.getNoPlatformFound(position.platformName));
                retryNumber = 0;
            } else {
                loadNextAdPosition();
            }
            return;
        }
        StatUtils.statAdRequestEvent(position, "4");
        // The request is recorded before this check, so a lost activity still counts as a request.
        if (activityWeakReference == null || activityWeakReference.get() == null) {
            listenerWrapper.onNativeAdError("The parameter cannot be null");
            return;
        }

        Activity activity = activityWeakReference.get();

        api.preload(activity, position, nativeAdSize, new AuNativeAdListener() {
            @Override
            public void onNativeAdClicked() {
                listenerWrapper.onNativeAdClicked();
            }

            @Override
            public void onNativeAdClosed() {
                listenerWrapper.onNativeAdClosed();
            }

            @Override
            public void onNativeAdError(String reason) {
                // This uses the same counter as a missing api, so creation failures and load
                // failures share one budget of total attempts.
                retryNumber++;
                AdLoadLogger.logLoadFailed(TAG, retryNumber, index, position, reason);
                if (retryNumber >= total) {
                    listenerWrapper.onNativeAdError(reason);
                    retryNumber = 0;
                    return;
                }
                loadNextAdPosition();
            }

            @Override
            public void onNativeAdExposure() {
                listenerWrapper.onNativeAdExposure();
            }

            @Override
            public void onNativeAdLoaded(View disPlayView) {
                listenerWrapper.onNativeAdLoaded(disPlayView);
                // A success resets the counter so the next load starts with a full set of
                // attempts.
                retryNumber = 0;
                AdLoadLogger.logLoadSuccess(TAG, position);
            }
        });

    }

    public void loadNativeAd(Activity activity, NativeAdSize nativeAdSize, AuNativeAdListener callback) {
        this.nativeAdSize = nativeAdSize;
        this.activityWeakReference = new WeakReference<>(activity);
        // The anonymous channel listener reads this field when it is called, so callbacks from an
        // earlier load that arrive after a new call reach the new wrapper.
        listenerWrapper = new NativeListenerWrapper();
        listenerWrapper.setListener(callback);
        if (adPositionMeta == null) {
            listenerWrapper.onNativeAdError("Can not load ad,please check the posId is correct");
            return;
        }
        if (hasAdPositionData()) {
            loadAd(index);
        } else {
            listenerWrapper.onNativeAdError("Not found the target ad platform");
        }
    }
}
