/*
 * Base class for interstitial ad channels. loadInterstitial stores the activity and position here
 * and hands the caller's listener and position to the shared listener wrapper. It then either
 * reports a too-frequent failure while the position's cooling time is active or passes control to
 * the subclass's loadAd. Subclasses read activity and adPosition from these fields, so
 * loadInterstitial must run before loadAd or show.
 */
package com.elvatix.adunion.mads.interstitial.channel;

import android.app.Activity;

import com.elvatix.adunion.core.base.BaseAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;
import com.elvatix.adunion.mads.interstitial.api.AuInterstitialAdApi;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseInterstitialAd extends BaseAd implements AuInterstitialAdApi {
    protected Activity activity;
    protected AdPosition adPosition;
    protected AtomicBoolean reloadAfterClosedAd = new AtomicBoolean(false);
    /**
     * Built with needStat set to true, so the wrapper also records click stats.
     */
    protected InterstitialListenerWrapper listenerWrapper = new InterstitialListenerWrapper(true);

    protected abstract void loadAd();

    @Override
    public void loadInterstitial(Activity activity, final AdPosition adPosition, final OnAuInterstitialAdListener listener) {
        listenerWrapper.setListener(listener);
        listenerWrapper.setAdPosition(adPosition);
        this.adPosition = adPosition;
        this.activity = activity;

        if (isInCoolingTime(adPosition.coolingTime)) {
            // This failure goes straight to the caller's listener on the calling thread, not
            // through the wrapper's main-thread dispatch.
            listener.onInterstitialLoadFailed(AdUnionErrorCode.getAdLoadTooFrequent(adPosition.coolingTime));
        } else {
            loadAd();
        }
    }

    @Override
    public void onDestroy() {
        listenerWrapper.setListener(null);
    }
}
