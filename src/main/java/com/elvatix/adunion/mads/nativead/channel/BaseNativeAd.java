/*
 * Common base for channel implementations. preload stores the activity, position and size for the
 * subclass and points the stat-recording wrapper at the caller and position. It then calls the
 * subclass's loadAd unless the position is still in its cooling time.
 */
package com.elvatix.adunion.mads.nativead.channel;

import android.app.Activity;

import com.elvatix.adunion.core.base.BaseAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.mads.nativead.api.AuNativeAdApi;
import com.elvatix.adunion.model.NativeAdSize;

/**
 * 用来继承
 */
public abstract class BaseNativeAd extends BaseAd implements AuNativeAdApi {
    protected Activity activity;

    protected AdPosition adPosition;
    protected NativeAdSize nativeAdSize;

    protected NativeListenerWrapper listenerWrapper;

    public BaseNativeAd() {
        // Created with stat recording on, so click and exposure events are counted at the channel
        // level.
        listenerWrapper = new NativeListenerWrapper(true);
    }

    protected abstract void loadAd();

    @Override
    public void preload(Activity activity, AdPosition adPosition, NativeAdSize nativeAdSize, AuNativeAdListener callback) {
        this.activity = activity;
        this.adPosition = adPosition;
        this.nativeAdSize = nativeAdSize;
        listenerWrapper.setListener(callback);
        listenerWrapper.setAdPosition(adPosition);
        if (isInCoolingTime(adPosition.coolingTime)) {
            // This error goes straight to callback and skips the wrapper's logging and main-thread
            // posting, so callback must not be null here.
            callback.onNativeAdError(AdUnionErrorCode.getAdLoadTooFrequent(adPosition.coolingTime));
            return;
        }
        loadAd();
    }
}
