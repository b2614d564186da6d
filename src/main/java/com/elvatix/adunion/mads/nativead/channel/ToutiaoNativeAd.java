/*
 * Loads one express native ad through the TTAdSdk API and relays its events through the inherited
 * listener wrapper. loadAd checks that the manager and ad classes exist, creates a TTAdNative for
 * the activity and requests one ad sized from the caller's NativeAdSize. The first ad returned
 * replaces any earlier one, gets interaction, dislike and download listeners, and is rendered. A
 * successful render reports the view as loaded, a render or load error reports a message, and
 * choosing a dislike option reports the ad as closed.
 */
package com.elvatix.adunion.mads.nativead.channel;

import android.util.Log;
import android.view.View;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.model.NativeAdSize;

import java.util.List;

/**
 * 头条自渲染
 */
public class ToutiaoNativeAd extends BaseNativeAd {
    private static final String TAG = ToutiaoNativeAd.class.getSimpleName();

    private static final String MANAGER_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdManager";
    private static final String AD_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdNative";

    private TTNativeExpressAd mTTAd;
    private TTAdNative mTTAdNative;
    /**
     * Set just before render and used only to log how long rendering took.
     */
    private long startTime = 0;

    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int i) {
                listenerWrapper.onNativeAdClicked();
            }

            @Override
            public void onAdShow(View view, int i) {
                listenerWrapper.onNativeAdExposure();
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                String errMsg = AdUnionErrorCode.getAdLoadFailedMessage("Native", i, s);
                AdLogger.log(TAG, errMsg);
                listenerWrapper.onNativeAdError(errMsg);
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - startTime));
                listenerWrapper.onNativeAdLoaded(view);
            }
        });
        // bindDislike works on mTTAd rather than the parameter; the two are the same object
        // because the only caller passes mTTAd.
        bindDislike();

        // 4: download interaction type
        if (ad.getInteractionType() != 4) {
            // Ads of other interaction types get no download listener.
            return;
        }
        // All download callbacks are empty, so no download event reaches the caller.
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {

            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {

            }


            @Override
            public void onInstalled(String fileName, String appName) {

            }
        });
    }

    private void bindDislike() {
        mTTAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            // Any dislike choice is reported as a close; the ad itself is not destroyed here.
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                listenerWrapper.onNativeAdClosed();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void loadAd(AdPosition adPosition, NativeAdSize adSize) {
        // Width defaults to 350 unless the caller gives a positive width, and height is clamped to
        // at least 0; a null size leaves it at 0. For example, a size of (-1, -2) gives 350 by 0,
        // and (300, 250) gives 300 by 250.
        float expressWidth = 350;
        float expressHeight = 0;
        if (adSize != null) {
            if (adSize.getWidth() > 0) {
                expressWidth = adSize.getWidth();
            }
            expressHeight = Math.max(adSize.getHeight(), 0);
        }

        AdLogger.log(TAG, "load " + "unityId = " + adPosition.positionId);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adPosition.positionId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressWidth, expressHeight) //期望view的渲染大小，单位dp，可选参数
                .build();
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                String errMsg = AdUnionErrorCode.getAdLoadFailedMessage("Native", i, s);
                AdLogger.log(TAG, errMsg);
                listenerWrapper.onNativeAdError(errMsg);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // A null or empty list ends without any callback, so the caller hears nothing for
                // this load.
                if (list == null || list.size() == 0) {
                    return;
                }
                // The previous ad is destroyed so that only one ad is kept at a time.
                if (mTTAd != null) {
                    mTTAd.destroy();
                }
                // The ad must be stored before bindAdListener runs, since its dislike binding
                // reads mTTAd.
                mTTAd = list.get(0);
                bindAdListener(mTTAd);
                startTime = System.currentTimeMillis();
                // Rendering is asynchronous; the outcome comes back through onRenderSuccess or
                // onRenderFail set in bindAdListener.
                mTTAd.render();
            }
        });
    }

    @Override
    protected void loadAd() {
        // Both SDK classes are checked before TTAdSdk is used, so a missing SDK is reported
        // through the wrapper as an error message.
        if (ClassAvailability.isClassMissing(MANAGER_CLASS_NAME)) {
            listenerWrapper.onNativeAdError(AdUnionErrorCode.getAdLoadFailedMessage("Native", AdUnionErrorCode.getPlatformClassMissing(MANAGER_CLASS_NAME)));
            return;
        }
        if (ClassAvailability.isClassMissing(AD_CLASS_NAME)) {
            listenerWrapper.onNativeAdError(AdUnionErrorCode.getAdLoadFailedMessage("Native", AdUnionErrorCode.getPlatformClassMissing(AD_CLASS_NAME)));
            return;
        }

        // A new TTAdNative is created for each load and bound to the activity passed to preload.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        loadAd(adPosition, nativeAdSize);
    }

    @Override
    public void onAdDestroy() {
        // Destroys only the current ad; mTTAdNative and the wrapper are left as they are.
        if (mTTAd != null) {
            mTTAd.destroy();
        }
    }

}
