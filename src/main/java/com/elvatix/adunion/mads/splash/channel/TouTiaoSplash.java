/*
 * Loads a splash ad through the com.bytedance open ad SDK: after checking that its manager and
 * native classes exist, it creates a TTAdNative for the activity and requests a splash slot. On
 * load, the splash view replaces the container's contents and its interaction events are mapped
 * onto the wrapper. Errors become load failures, while timeout, skip and time-over all become
 * dismissals.
 */
package com.elvatix.adunion.mads.splash.channel;

import android.view.View;
import android.view.ViewGroup;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.exception.AdUnionErrorCode;

public class TouTiaoSplash extends BaseSplash {

    private static final String TAG = TouTiaoSplash.class.getSimpleName();

    private static final String MANAGER_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdManager";

    private static final String AD_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdNative";
    /**
     * Created anew on each loadAd before use, so it always belongs to the latest activity.
     */
    private TTAdNative mTTAdNative = null;

    @Override
    protected void loadAd() {

        // Both classes are checked before any SDK call, so an absent SDK ends in a failure
        // callback and TTAdSdk is never touched.
        if (ClassAvailability.isClassMissing(MANAGER_CLASS_NAME)) {
            listenerWrapper.onSplashLoadFailed(AdUnionErrorCode.getAdLoadFailedMessage("Splash",
                    AdUnionErrorCode.getPlatformClassMissing(MANAGER_CLASS_NAME)));
            return;
        }

        if (ClassAvailability.isClassMissing(AD_CLASS_NAME)) {
            listenerWrapper.onSplashLoadFailed(AdUnionErrorCode.getAdLoadFailedMessage("Splash",
                    AdUnionErrorCode.getPlatformClassMissing(AD_CLASS_NAME)));
            return;
        }

        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdLogger.log(new String[]{TAG, "load unityId = " + adPosition.positionId});
        loadSplashAd(container, adPosition);
    }

    /**
     * Requests the slot with a 1080 by 1920 image size and deep links enabled; the 3000 passed
     * after the listener is the timeout.
     */
    private void loadSplashAd(final ViewGroup container, final AdPosition adPosition) {
        //加载开屏广告
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adPosition.positionId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        //third para is timeout
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                String loadFailMessage = AdUnionErrorCode.getAdLoadFailedMessage("Splash", code, message);
                AdLogger.log(new String[]{TAG, loadFailMessage});
                listenerWrapper.onSplashLoadFailed(loadFailMessage);
            }

            // A timeout is forwarded as a dismissal, which the strategy passes on without counting
            // a failure or trying another position.
            @Override
            public void onTimeout() {
                listenerWrapper.onSplashDismissed();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad ends the load with no callback at all.
                if (ad == null) {
                    return;
                }
                //获取SplashView
                View splashView = ad.getSplashView();
                // Cleared first so the splash view is the container's only child.
                container.removeAllViews();
                //把SplashView 添加到ViewGroup中
                container.addView(splashView);

                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        listenerWrapper.onSplashClicked();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        listenerWrapper.onSplashExposure();
                    }

                    // Skip and time-over both end the splash the same way.
                    @Override
                    public void onAdSkip() {
                        listenerWrapper.onSplashDismissed();
                    }

                    @Override
                    public void onAdTimeOver() {
                        listenerWrapper.onSplashDismissed();
                    }
                });
            }
        }, 3000);
    }
}
