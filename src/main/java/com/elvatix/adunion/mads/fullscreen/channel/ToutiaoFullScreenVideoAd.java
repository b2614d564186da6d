/*
 * Loads and shows one full-screen video ad through the TTAdNative SDK, turning the SDK's load and
 * interaction callbacks into calls on the inherited listenerWrapper. loadAd first confirms that
 * the SDK's manager and native classes exist at runtime, then builds an AdSlot from
 * adPosition.positionId and the inherited orientation and requests the ad. The delivered ad is
 * kept in mttFullVideoAd until show uses it. Closing an ad starts a new loadAd on the main thread,
 * so the position refills itself after each close.
 */
package com.elvatix.adunion.mads.fullscreen.channel;

import android.app.Activity;

import lib.support.common.util.MainThreadUtils;
import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;

public class ToutiaoFullScreenVideoAd extends BaseFullScreenVideoAd {
    private static final String AD_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdNative";
    private static final String MANAGER_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdManager";
    private static final String TAG = ToutiaoFullScreenVideoAd.class.getSimpleName();
    private TTAdNative mTTAdNative;
    private TTFullScreenVideoAd mttFullVideoAd;

    @Override
    protected void loadAd() {
        // Both class checks must pass before the TTAdSdk call below is reached; a missing class is
        // reported as a load failure naming that class, and the method returns without touching
        // the SDK.
        if (ClassAvailability.isClassMissing(MANAGER_CLASS_NAME)) {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", AdUnionErrorCode.getPlatformClassMissing(MANAGER_CLASS_NAME)));
            return;
        }
        if (ClassAvailability.isClassMissing(AD_CLASS_NAME)) {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", AdUnionErrorCode.getPlatformClassMissing(AD_CLASS_NAME)));
            return;
        }
        // A new TTAdNative is created from the inherited activity on every load, including the
        // reloads triggered by onAdClose.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);

        AdLogger.log(TAG, "load unityId = " + adPosition.positionId);
        // positionId is passed as the SDK code id, with deep links enabled and a 1080 by 1920
        // accepted image size.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adPosition.positionId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setOrientation(orientation)
                .build();
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                String errorMessage = AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", code, message);
                AdLogger.log(TAG, errorMessage);
                listenerWrapper.onVideoAdFailed(errorMessage);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                // Storing the ad here is what lets show succeed; the interaction listener is
                // attached right away, so show, click, close and completion events from this ad
                // all reach the wrapper.
                mttFullVideoAd = ttFullScreenVideoAd;
                mttFullVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        listenerWrapper.onVideoAdShow();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        listenerWrapper.onAdVideoBarClick();
                    }

                    @Override
                    public void onAdClose() {
                        // The close is reported first, then a reload and a request stat are posted
                        // to the main thread, so the caller does not have to preload again.
                        listenerWrapper.onVideoAdClosed();
                        MainThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadAd();
                                StatUtils.statAdRequestEvent(adPosition, "6");
                            }
                        });
                    }

                    @Override
                    public void onVideoComplete() {
                        // The flag separates the two endings: false when the video plays to
                        // completion, true from onSkippedVideo below.
                        listenerWrapper.onVideoAdComplete(false);
                    }

                    @Override
                    public void onSkippedVideo() {
                        listenerWrapper.onVideoAdComplete(true);
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                // Readiness is reported only from this cached callback; onFullScreenVideoAdLoad
                // stores the ad but tells the wrapper nothing.
                listenerWrapper.onVideoAdLoaded();
            }
        });
    }

    @Override
    public void show(Activity activity, AdPosition adPosition) {
        // Null until a load callback delivers an ad and again once it is shown; while null, showing
        // reports "AD not ready now!" as a failure instead of throwing.
        if (mttFullVideoAd != null) {
            mttFullVideoAd.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
            // Clearing the field makes each loaded ad showable once; a second show before the
            // close-triggered reload delivers a new ad takes the not-ready branch.
            mttFullVideoAd = null;
        } else {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", "AD not ready now!"));
        }
    }
}
