/*
 * Common base for channel ads. preloadVideoAd records the position, activity and orientation in
 * fields that subclass loadAd reads, and attaches the caller's listener to a wrapper built with
 * needStat true. Stats and main-thread delivery therefore happen at channel level as well.
 */
package com.elvatix.adunion.mads.fullscreen.channel;

import android.app.Activity;

import com.elvatix.adunion.core.base.BaseAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.adunion.mads.fullscreen.api.AuFullScreenVideoAdApi;

public abstract class BaseFullScreenVideoAd extends BaseAd implements AuFullScreenVideoAdApi {

    protected AdPosition adPosition;
    protected FullScreenVideoListenerWrapper listenerWrapper = new FullScreenVideoListenerWrapper(true);
    protected Activity activity;
    protected int orientation;
    protected abstract void loadAd();

    @Override
    public void preloadVideoAd(Activity activity, AdPosition adPosition, int orientation, OnAuFullScreenVideoAdListener onVideoAdListener) {
        listenerWrapper.setListener(onVideoAdListener);
        listenerWrapper.setAdPosition(adPosition);
        this.adPosition = adPosition;
        this.activity = activity;
        this.orientation = orientation;
        // During cooling time the failure goes straight to the given listener, skipping the
        // wrapper's main-thread post and error stat, and loadAd is not called.
        if (isInCoolingTime(adPosition.coolingTime)) {
            onVideoAdListener.onVideoAdFailed(AdUnionErrorCode.getAdLoadTooFrequent(adPosition.coolingTime));
        } else {
            loadAd();
        }
    }

    @Override
    public void release() {
        // Only detaches the listener; later channel callbacks are dropped by the wrapper.
        listenerWrapper.setListener(null);
    }
}
