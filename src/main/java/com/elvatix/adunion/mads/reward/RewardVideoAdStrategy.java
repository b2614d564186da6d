/*
 * Loads one reward video ad for an ad position meta, stepping through its candidate positions with
 * the inherited loadAd and loadNextAdPosition until a channel reports loaded or total attempts
 * have failed. loadVideo must run first: it stores the activity and creates the listener wrapper
 * that loadAdImpl, show and onDestroy all use. Each attempt gets a channel API from the factory,
 * records a request stat and preloads, with an anonymous listener forwarding events to the wrapper
 * and driving the retry count. show then plays through the API from the latest attempt.
 */
package com.elvatix.adunion.mads.reward;

import android.app.Activity;

import lib.support.common.util.AdLoadLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.mads.base.BaseStrategy;
import com.elvatix.adunion.mads.reward.api.AuRewardVideoAdApi;
import com.elvatix.adunion.mads.reward.channel.RewardVideoListenerWrapper;

import java.lang.ref.WeakReference;

/**
 * The AdStrategy of the reward video ad
 */
public class RewardVideoAdStrategy extends BaseStrategy {
    private static final String TAG = "RewardVideoAdStrategy";
    /**
     * Instance of the channel implementation class
     */
    protected AuRewardVideoAdApi api;
    /**
     * Held weakly so a pending load does not keep the Activity alive; if it has been collected
     * when a position loads, that load fails.
     */
    private WeakReference<Activity> activityWeakReference;
    private RewardVideoListenerWrapper listenerWrapper;
    private AdPosition currentAdPosition;

    public RewardVideoAdStrategy(AdPositionMeta adPositionMeta) {
        super(adPositionMeta);
    }

    @Override
    protected void loadAdImpl(final AdPosition adPosition) {
        listenerWrapper.setAdPosition(adPosition);
        // Kept so show can pass the same position that produced api.
        currentAdPosition = adPosition;

        // Overwrites api, so show and onDestroy act on the instance from the latest attempt.
        api = RewardVideoAdFactory.getInstance().createApi(adPosition);

        // A missing channel counts as one failed attempt: with total 3, the third straight failure
        // reports no platform found and resets retryNumber to 0, while earlier ones move to the
        // next position.
        if (api == null) {
            retryNumber++;
            if (retryNumber >= total) {
                listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getNoPlatformFound(adPosition.platformName));
                retryNumber = 0;
            } else {
                loadNextAdPosition();
            }
        } else {
            StatUtils.statAdRequestEvent(adPosition, "5");

            if (activityWeakReference != null && activityWeakReference.get() != null) {
                Activity activity = activityWeakReference.get();
                api.preloadVideoAd(activity, adPosition, new OnAuRewardVideoAdListener() {
                    @Override
                    public void onVideoAdClicked() {
                        listenerWrapper.onVideoAdClicked();
                    }

                    @Override
                    public void onVideoAdClosed() {
                        resetAdStatus();
                        listenerWrapper.onVideoAdClosed();
                    }

                    @Override
                    public void onVideoAdComplete() {
                        listenerWrapper.onVideoAdComplete();
                    }

                    @Override
                    public void onVideoAdFailed(String errorMsg) {
                        // Shares the retry budget with the missing-channel case above, so
                        // retryNumber counts both kinds of failure across positions.
                        resetAdStatus();
                        retryNumber++;
                        AdLoadLogger.logLoadFailed(TAG, retryNumber, index, adPosition, errorMsg);
                        if (retryNumber >= total) {
                            listenerWrapper.onVideoAdFailed(errorMsg);
                            retryNumber = 0;
                        } else {
                            loadNextAdPosition();
                        }

                    }

                    @Override
                    public void onVideoAdLoaded() {
                        setReady();
                        listenerWrapper.onVideoAdLoaded();

                        // Clearing the count on success gives a later reload the full budget of
                        // total attempts.
                        retryNumber = 0;
                        AdLoadLogger.logLoadSuccess(TAG, adPosition);
                    }

                    @Override
                    public void onVideoAdShow() {
                        listenerWrapper.onVideoAdShow();
                    }
                });
            } else {
                // This path leaves retryNumber unchanged and does not try another position.
                listenerWrapper.onVideoAdFailed("The parameter cannot be null");
            }
        }
    }

    /**
     * Load the video ad
     *
     * @param activity            Activity
     * @param onAuRewardAdListenr OnAuRewardVideoAdListener
     */
    public void loadVideo(Activity activity, OnAuRewardVideoAdListener onAuRewardAdListenr) {
        // The callbacks read listenerWrapper when they fire, so events from an earlier load that
        // is still pending also reach the wrapper created here.
        this.activityWeakReference = new WeakReference<>(activity);
        listenerWrapper = new RewardVideoListenerWrapper();
        listenerWrapper.setListener(onAuRewardAdListenr);

        if (adPositionMeta == null) {
            listenerWrapper.onVideoAdFailed("Can not load ad,please check the posId is correct");
            return;
        } else {
            if (hasAdPositionData()) {
                // Starts from the current inherited index, not from zero.
                loadAd(this.index);
            } else {
                listenerWrapper.onVideoAdFailed("Not found the target ad platform");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the caller's listener stops late channel callbacks from reaching it; this
        // needs the wrapper that loadVideo creates.
        listenerWrapper.setListener(null);
        if (api != null) {
            api.release();
        }
    }

    /**
     * Show the video ad
     *
     * @param activity Activity
     */
    public void show(Activity activity) {
        if (api != null) {
            api.show(activity, currentAdPosition);
        } else {
            // The failure is reported through the wrapper, so the caller hears it on its listener
            // rather than from a return value.
            listenerWrapper.onVideoAdFailed("AD not ready now!");
        }
    }
}
