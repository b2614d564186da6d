/*
 * Serves interstitials through the bytedance open ad SDK's full-screen video ads and passes its
 * callbacks to the shared listener wrapper. loadAd checks both SDK classes, creates a loader from
 * the activity and requests a preloaded full-screen video for the position. The returned ad is
 * kept in mTTAd and given an interaction listener. Loaded is reported only after the video is
 * cached. show plays the held ad once and then drops it, so every show needs a new load.
 */
package com.elvatix.adunion.mads.interstitial.channel;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;

public class TouTiaoInterstitial extends BaseInterstitialAd {
    private static final String TAG = "TouTiaoInterstitial";
    private static final String MANAGER_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdManager";
    private static final String AD_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdNative";

    private TTAdNative mTTAdNative = null;
    private TTFullScreenVideoAd mTTAd;

    @Override
    protected void loadAd() {

        // Both the manager and native ad classes must be present; the first one found missing is
        // named in the failure.
        if (ClassAvailability.isClassMissing(MANAGER_CLASS_NAME)) {
            listenerWrapper.onInterstitialLoadFailed(AdUnionErrorCode.getAdLoadFailedMessage("Interstitial", AdUnionErrorCode.getPlatformClassMissing(MANAGER_CLASS_NAME)));
            return;
        }
        if (ClassAvailability.isClassMissing(AD_CLASS_NAME)) {
            listenerWrapper.onInterstitialLoadFailed(AdUnionErrorCode.getAdLoadFailedMessage("Interstitial", AdUnionErrorCode.getPlatformClassMissing(AD_CLASS_NAME)));
            return;
        }
        // A new loader is created on every load, bound to the activity passed to loadInterstitial.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        loadInteractionAd(adPosition);
    }

    @Override
    public void onDestroy() {
        // super clears the wrapper listener. Dropping mTTAd makes any later show report not ready.
        super.onDestroy();
        if (mTTAd != null) {
            mTTAd = null;
        }
    }

    @Override
    public void show() {
        //展示广告
        if (mTTAd != null && activity != null) {
            mTTAd.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
            // Cleared right after showing, so the same ad is never shown twice. A second show
            // without a new load fails with "AD not ready now!".
            mTTAd = null;
        } else {
            listenerWrapper.onInterstitialLoadFailed(AdUnionErrorCode.getAdLoadFailedMessage("Interstitial", "AD not ready now!"));
        }
    }

    private void loadInteractionAd(AdPosition adPosition) {
        // The request stat is recorded before the load is issued, so it counts requests that later
        // fail too.
        StatUtils.statAdRequestEvent(adPosition, "3");
        AdLogger.log(new String[]{TAG, "load unityId = " + adPosition.positionId});
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adPosition.positionId)
                .setSupportDeepLink(true)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();

        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                String errorMsg = AdUnionErrorCode.getAdLoadFailedMessage("Interstitial", code, message);
                AdLogger.log(new String[]{TAG, errorMsg});
                listenerWrapper.onInterstitialLoadFailed(errorMsg);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Stored before caching finishes, so show can already play it before the caller
                // has been told it is loaded.
                mTTAd = ad;

                bindAdListener(ad);
            }

            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                // The caller is told the ad is loaded only here, after the video is cached.
                listenerWrapper.onInterstitialLoaded();
            }
        });
    }

    private void bindAdListener(TTFullScreenVideoAd ad) {
        // Clicks and closes go through the wrapper, and show stats are recorded directly.
        // Video-complete and skip events are ignored.
        mTTAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdVideoBarClick() {
                listenerWrapper.onInterstitialClicked();
            }

            @Override
            public void onAdShow() {
                StatUtils.statAdShowEvent(adPosition, "3");
            }

            @Override
            public void onAdClose() {
                listenerWrapper.onInterstitialClosed();
            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onSkippedVideo() {

            }
        });
    }
}
