/*
 * Drives the TTAdNative reward-video SDK: loadAd checks the SDK classes and creates the native
 * loader, loadVideoAd requests an ad for a position and attaches interaction callbacks to the one
 * that arrives, and show plays the stored ad and clears it. Each SDK event is mapped onto
 * listenerWrapper, with caching reported as loaded and reward arrival as complete. Closing a
 * played ad requests a fresh one through the same loader, so a later show finds a new ad once that
 * request succeeds.
 */
package com.elvatix.adunion.mads.reward.channel;

import android.app.Activity;
import android.os.Bundle;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;
import lib.support.common.util.MainThreadUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;

public class TouTiaoRewardVideoAd extends BaseRewardVideoAd {
    static final String TAG = "TouTiaoRewardVideoAd";
    private static final String MANAGER_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdManager";
    private static final String AD_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdNative";
    private TTAdNative mTTAdNative = null;
    /**
     * Holds the arrived ad until show consumes it; null before the first arrival and after each
     * show.
     */
    TTRewardVideoAd rewardVideoAd;


    /**
     * Takes the position as a parameter so the close callback can reload with the captured value.
     */
    final void loadVideoAd(final AdPosition position) {
        AdLogger.log(TAG, "load unityId = " + position.positionId);
        // setCodeId carries the position id; the other builder values are the same for every
        // request.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(position.positionId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500, 500)
                .setImageAcceptedSize(1080, 1920)
                .setUserID("user123")//todo 获取数据
                .build();
        //2.加载广告
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                String errorMessage = AdUnionErrorCode.getAdLoadFailedMessage(
                        "Reward Video", i, s);
                AdLogger.log(TAG, errorMessage);
                listenerWrapper.onVideoAdFailed(errorMessage);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // Stored as soon as the ad object arrives, which is before onRewardVideoCached
                // reports it loaded, so show can already play it before caching is signalled.
                rewardVideoAd = ad;
                rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        listenerWrapper.onVideoAdShow();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        listenerWrapper.onVideoAdClicked();
                    }

                    @Override
                    public void onAdClose() {
                        listenerWrapper.onVideoAdClosed();
                        // The reload skips loadAd's class checks and reuses the mTTAdNative that
                        // the first loadAd created.
                        MainThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadVideoAd(position);
                                StatUtils.statAdRequestEvent(position, "5");
                            }
                        });
                    }

                    @Override
                    public void onVideoComplete() {

                    }

                    // A playback error goes through the failure path, so it is counted as an error
                    // stat rather than a not-complete close.
                    @Override
                    public void onVideoError() {
                        String errorMessage = AdUnionErrorCode.getAdLoadFailedMessage(
                                "Reward Video", "Video Error");
                        AdLogger.log(TAG, errorMessage);
                        listenerWrapper.onVideoAdFailed(errorMessage);
                    }

                    @Override
                    public void onRewardVerify(boolean b, int i, String s, int i1, String s1) {

                    }

                    // The reward, not onVideoComplete or onRewardVerify, marks completion, so the
                    // wrapper's not-complete stat on close tracks whether this callback ran.
                    @Override
                    public void onRewardArrived(boolean b, int i, Bundle bundle) {
                        listenerWrapper.onVideoAdComplete();
                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                listenerWrapper.onVideoAdLoaded();
            }

            @Override
            public void onRewardVideoCached() {

            }
        });

    }

    @Override
    protected void loadAd() {
        //1.2 判断必要的class是否可用
        if (ClassAvailability.isClassMissing(MANAGER_CLASS_NAME)) {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage(
                    "Reward Video", AdUnionErrorCode.getPlatformClassMissing(MANAGER_CLASS_NAME)));
            return;
        }
        if (ClassAvailability.isClassMissing(AD_CLASS_NAME)) {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage(
                    "Reward Video", AdUnionErrorCode.getPlatformClassMissing(AD_CLASS_NAME)));
            return;
        }
        // A new loader is created from the stored activity on every loadAd.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        loadVideoAd(adPosition);
    }

    @Override
    public void show(Activity activity, AdPosition position) {
        // Non-null only while an arrived ad is not yet shown; a second show reports not ready.
        if (rewardVideoAd != null) {
            // Cleared right after showing so a second show reports not ready until the
            // close-triggered reload delivers another ad.
            rewardVideoAd.showRewardVideoAd(activity);
            rewardVideoAd = null;
        } else {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Reward Video",
                    "AD not ready now!"));
        }
    }

}
