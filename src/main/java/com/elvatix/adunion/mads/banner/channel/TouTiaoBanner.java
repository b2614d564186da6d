/*
 * Loads a banner through the bytedance SDK's express ad API. loadBanner checks for a live activity
 * and for both SDK classes, creates a TTAdNative for that activity, and asks for one express ad
 * for the position. When the ad arrives, the previous ad is destroyed. The new one gets its
 * interaction and dislike listeners, plus a download listener for download ads, and is then
 * rendered. The listener is told the banner loaded only after rendering succeeds, and it receives
 * the rendered view. mTTAd holds the current ad so the next load and onDestroy can release it.
 */
package com.elvatix.adunion.mads.banner.channel;

import android.app.Activity;
import android.view.View;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;
import lib.support.common.util.ListenerChecker;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuBannerAdListener;

import java.util.List;

public class TouTiaoBanner extends BaseBanner {
    private final static String MANAGER_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdManager";
    private final static String AD_CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdNative";
    private static final String TAG = "TouTiaoBanner";

    /**
     * This is recreated from the current activity on every load.
     */
    private TTAdNative mTTAdNative = null;
    private OnAuBannerAdListener listener;

    /**
     * Holds the most recently received ad; the next successful load destroys it before replacing
     * it, and onDestroy destroys it too.
     */
    private TTNativeExpressAd mTTAd;

    @Override
    protected void loadBanner(OnAuBannerAdListener listener) {
        this.listener = listener;
        // The activity stays local and is passed down to loadBannerAd, where the dislike callback
        // is bound to it.
        Activity activity = getValidActivity();
        if (activity == null) {
            listener.onBannerFailed(AdUnionErrorCode.getAdLoadFailedMessage("Banner", "Activity is null"));
            return;
        }
        /**
         * 提前判断项目中是否加入了SDK，并加载SDK，以免某些渠道没有加入这一类错误
         */
        if (ClassAvailability.isClassMissing(MANAGER_CLASS_NAME)) {
            // Unlike the TTAdNative check below, this failure is logged as well as reported.
            String errorMsg = AdUnionErrorCode.getAdLoadFailedMessage("Banner", AdUnionErrorCode.getPlatformClassMissing(MANAGER_CLASS_NAME));
            AdLogger.log(TAG, errorMsg);
            if (ListenerChecker.isValid(listener)) {
                listener.onBannerFailed(errorMsg);
            }
            return;
        }
        /**
         * 如果类没有加入，返回错误
         */
        if (ClassAvailability.isClassMissing(AD_CLASS_NAME)) {
            if (ListenerChecker.isValid(listener)) {
                listener.onBannerFailed(AdUnionErrorCode.getAdLoadFailedMessage("Banner", AdUnionErrorCode.getPlatformClassMissing(AD_CLASS_NAME)));
            }
            return;
        }

        // Each load replaces any earlier TTAdNative with one made from the activity checked above.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);

        // adPosition is the field BaseBanner.loadBanner set before calling this method.
        loadBannerAd(adPosition, activity);
    }

    @Override
    public void onDestroy() {
        if (mTTAd != null) {
            mTTAd.destroy();
        }
    }

    private void loadBannerAd(final AdPosition position, final Activity activity) {
        AdLogger.log(TAG, "load unityId = " + position.positionId);

        // Asks for a single ad that supports deep links; the image size 640x100 is twice the
        // express size 320x50 and keeps the same 6.4:1 shape.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(position.positionId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(320, 50F)
                .setImageAcceptedSize(640, 100)
                .build();
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // A request error is logged and forwarded as a banner failure; the stored ad is
                // left as it is.
                String errorMsg = AdUnionErrorCode.getAdLoadFailedMessage("Banner", code, message);
                AdLogger.log(TAG, errorMsg);
                if (ListenerChecker.isValid(listener)) {
                    listener.onBannerFailed(errorMsg);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list returns without any callback, so the listener hears neither
                // success nor failure.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // The old ad is destroyed before the field is overwritten, so only one ad is held
                // at a time.
                if (mTTAd != null) {
                    mTTAd.destroy();
                }
                mTTAd = ads.get(0);
                // The interval is written as 30 * 1000, which is 30000.
                mTTAd.setSlideIntervalTime(30 * 1000);
                // Listeners are bound before render() so that the render result reaches
                // onRenderSuccess or onRenderFail.
                bindAdListener(activity, mTTAd);
                mTTAd.render();
            }
        });
    }

    private void bindAdListener(Activity activity, TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                if (ListenerChecker.isValid(listener)) {
                    listener.onBannerClicked();
                    StatUtils.statAdClickEvent(adPosition, "1");
                }
            }

            // Nothing happens here; the show stat is recorded in onRenderSuccess instead.
            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                // A render failure reaches the listener through the same onBannerFailed path as a
                // load error.
                String errorMsg = AdUnionErrorCode.getAdLoadFailedMessage("Banner", code, msg);
                AdLogger.log(TAG, errorMsg);
                if (ListenerChecker.isValid(listener)) {
                    listener.onBannerFailed(errorMsg);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                if (ListenerChecker.isValid(listener)) {
                    // The listener receives the rendered express view, not the ad object.
                    listener.onBannerLoaded(view);
                    StatUtils.statAdShowEvent(adPosition, "1");
                }
            }
        });
        // The dislike callback is bound for every ad; ads of any interaction type other than
        // download skip the download listener below.
        bindDislike(activity, ad);
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        // Every download callback is empty, so download progress is not passed to the banner
        // listener.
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

    /**
     * Picking any dislike option is reported as a closed banner, whatever position or value is
     * chosen; showing and cancelling the dialog are ignored.
     */
    private void bindDislike(Activity activity, TTNativeExpressAd ad) {
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                if (ListenerChecker.isValid(listener)){
                    listener.onBannerClosed();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
