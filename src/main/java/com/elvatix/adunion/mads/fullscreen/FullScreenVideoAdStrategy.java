/*
 * Runs one position id's waterfall across its ad platforms. loadVideo stores the activity weakly,
 * a fresh listener wrapper and the orientation, then starts loading from the current index.
 * loadAdImpl builds the channel api for one AdPosition and forwards its callbacks to the wrapper.
 * When an api cannot be built or it reports failure, loading moves to the next position, unless
 * index has reached total - 1; then the failure goes outward and index resets to 0. show and
 * onDestroy act only on the api from the latest attempt.
 */
package com.elvatix.adunion.mads.fullscreen;

import android.app.Activity;

import lib.support.common.util.AdLoadLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.adunion.mads.base.BaseStrategy;
import com.elvatix.adunion.mads.fullscreen.api.AuFullScreenVideoAdApi;
import com.elvatix.adunion.mads.fullscreen.channel.FullScreenVideoListenerWrapper;

import java.lang.ref.WeakReference;

public class FullScreenVideoAdStrategy extends BaseStrategy {

    private static final String TAG = FullScreenVideoAdStrategy.class.getSimpleName();
    /**
     * Set in loadVideo and passed to every preloadVideoAd call of that load.
     */
    protected int orientation;
    /**
     * Replaced on each attempt, so show and onDestroy only reach the api of the most recent
     * position tried.
     */
    protected AuFullScreenVideoAdApi api;
    /**
     * Weak so the long-lived strategy held in the controller's map does not keep the Activity
     * alive; if it has been collected the attempt fails.
     */
    private WeakReference<Activity> activityWeakReference;
    /**
     * A new wrapper per loadVideo call, so the listener of an earlier load stops receiving
     * callbacks.
     */
    private FullScreenVideoListenerWrapper listenerWrapper;
    private AdPosition currentAdPosition;

    public FullScreenVideoAdStrategy(AdPositionMeta adPositionMeta) {
        super(adPositionMeta);
    }

    @Override
    protected void loadAdImpl(final AdPosition adPosition) {
        // Wrapper and current position are set before creating the api, so failures and show are
        // tied to this position.
        listenerWrapper.setAdPosition(adPosition);
        currentAdPosition = adPosition;
        api = FullScreenVideoAdFactory.getInstance().createApi(adPosition);
        if (null == api) {
            // With total 3, index 2 gives 2 >= 2, so the failure is reported and index reset;
            // index 0 or 1 moves on to the next position instead.
            if (index >= total - 1) {
                listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getNoPlatformFound(adPosition.platformName));
                index = 0;
            } else {
                loadNextAdPosition();
            }
            return;
        }

        // Checked after the api exists; a missing activity fails without advancing or resetting
        // index.
        if (null == activityWeakReference || null == activityWeakReference.get()) {
            listenerWrapper.onVideoAdFailed("The parameter cannot be null");
            return;
        }

        // The request stat is counted only once an activity is available, just before the channel
        // preload.
        StatUtils.statAdRequestEvent(adPosition, "6");
        Activity activity = activityWeakReference.get();
        api.preloadVideoAd(activity, adPosition, orientation, new OnAuFullScreenVideoAdListener() {
            @Override
            public void onVideoAdFailed(String errorMessage) {
                // Status is reset before choosing between reporting and trying the next position,
                // using the same total - 1 rule as above.
                resetAdStatus();
                AdLoadLogger.logLoadFailed(TAG, retryNumber, index, adPosition, errorMessage);
                if (index >= total - 1) {
                    listenerWrapper.onVideoAdFailed(errorMessage);
                    index = 0;
                } else {
                    loadNextAdPosition();
                }
            }

            @Override
            public void onVideoAdLoaded() {
                listenerWrapper.onVideoAdLoaded();
                // setReady follows the outward loaded callback, so readiness comes from this
                // channel's success only.
                setReady();

                AdLoadLogger.logLoadSuccess(TAG, adPosition);
            }

            @Override
            public void onVideoAdShow() {
                listenerWrapper.onVideoAdShow();
            }

            @Override
            public void onAdVideoBarClick() {
                listenerWrapper.onAdVideoBarClick();
            }

            @Override
            public void onVideoAdClosed() {
                // Status is reset on close, as on failure, before the close is passed outward.
                resetAdStatus();
                listenerWrapper.onVideoAdClosed();
            }

            @Override
            public void onVideoAdComplete(boolean playError) {
                listenerWrapper.onVideoAdComplete(playError);
            }
        });
    }

    public void loadVideo(Activity activity, int orientation, OnAuFullScreenVideoAdListener listener) {
        activityWeakReference = new WeakReference<>(activity);
        listenerWrapper = new FullScreenVideoListenerWrapper();
        listenerWrapper.setListener(listener);
        this.orientation = orientation;

        // Repeats the controller's check because a strategy can also be built directly with null
        // meta.
        if (adPositionMeta == null) {
            listenerWrapper.onVideoAdFailed("Can not load ad,please check the posId is correct");
            return;
        }

        // Without position data no channel is tried and the failure is reported at once.
        if (hasAdPositionData()) {
            loadAd(index);
        } else {
            listenerWrapper.onVideoAdFailed("Not found the target ad platform");
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching first means callbacks still arriving from the channel are dropped by the
        // wrapper's null check.
        listenerWrapper.setListener(null);
        if (api != null) api.release();
    }

    public void show(Activity activity) {
        if (api != null) {
            api.show(activity, currentAdPosition);
        } else {
            // No attempt has produced an api yet, so the failure goes out through the wrapper on
            // the main thread.
            listenerWrapper.onVideoAdFailed("AD not ready now!");
        }
    }
}
