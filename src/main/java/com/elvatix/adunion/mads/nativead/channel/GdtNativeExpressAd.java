/*
 * Loads one express native ad through the com.qq.e NativeExpressAD API and reports its lifecycle
 * through the inherited listener wrapper. loadAd checks that the SDK class is present, resolves
 * the size, builds the loader with this object as its listener and requests a single ad.
 * onADLoaded keeps the first view and renders it, and onRenderSuccess or onRenderFail then reports
 * the result. Clicks, exposure and close are forwarded; the video callbacks and
 * onADLeftApplication do nothing.
 */
package com.elvatix.adunion.mads.nativead.channel;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.model.NativeAdSize;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * 广点通，自渲染实现
 */
public class GdtNativeExpressAd extends BaseNativeAd implements NativeExpressAD.NativeExpressADListener, NativeExpressMediaListener {
    private static final String TAG = GdtNativeExpressAd.class.getSimpleName();
    private static final String CLASS_NAME = "com.qq.e.ads.nativ.NativeExpressAD";

    private static final int DEFAULT_NATIVE_WIDTH = 340;
    private static final int DEFAULT_NATIVE_HEIGHT = -2;

    private int nativeWidth = DEFAULT_NATIVE_WIDTH;
    private int nativeHeight = DEFAULT_NATIVE_HEIGHT;//-2 是自适应的高度

    private NativeExpressADView nativeExpressADView;

    private NativeExpressAD nativeExpressAD;

    /**
     * Overrides only the values the caller sets: a width of -1 keeps 340, and a height of -2 keeps
     * the default. A size of (-1, 200) therefore gives 340 by 200, and a null size keeps both
     * defaults.
     */
    private void parseNativeSize(NativeAdSize adSize) {
        if (adSize == null) {
            return;
        }
        if (adSize.getWidth() != -1) {
            this.nativeWidth = adSize.getWidth();
        }

        if (adSize.getHeight() != DEFAULT_NATIVE_HEIGHT) {
            this.nativeHeight = adSize.getHeight();
        }

    }

    @Override
    protected void loadAd() {
        // Reports an error through the wrapper instead of touching the loader when the SDK class
        // is absent at runtime.
        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            listenerWrapper.onNativeAdError(AdUnionErrorCode.getAdLoadFailedMessage("Native", AdUnionErrorCode.getPlatformClassMissing(CLASS_NAME)));
            return;
        }
        parseNativeSize(nativeAdSize);
        AdLogger.log(TAG, "load " + "unityId = " + adPosition.positionId);
        nativeExpressAD = new NativeExpressAD(activity, new ADSize(nativeWidth, nativeHeight), adPosition.positionId, this);

        setVideoOption();

        // Requests one ad; the result arrives later in onADLoaded or onNoAD.
        nativeExpressAD.loadAD(1);
        // Releases the view kept from any earlier load; the new view is assigned only later, in
        // renderAd.
        destroyAd();
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        listenerWrapper.onNativeAdClicked();
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        renderAd(adList);
    }

    @Override
    public void onVideoInit(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoLoading(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoReady(NativeExpressADView nativeExpressADView, long l) {
    }

    @Override
    public void onVideoStart(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoPause(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoComplete(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoError(NativeExpressADView nativeExpressADView, AdError error) {
    }

    @Override
    public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
        listenerWrapper.onNativeAdExposure();
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {
        listenerWrapper.onNativeAdClosed();
        // The closed view is destroyed after the caller has been told about the close.
        nativeExpressADView.destroy();
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onNoAD(AdError adError) {
        if (adError != null) {
            // Builds the message from the SDK's code and text; a null error falls back to a
            // generic unknown-error message.
            String errorMessage = AdUnionErrorCode.getAdLoadFailedMessage("Native", adError.getErrorCode(), adError.getErrorMsg());
            AdLogger.log(TAG, errorMessage);
            listenerWrapper.onNativeAdError(errorMessage);
        } else {
            listenerWrapper.onNativeAdError(AdUnionErrorCode.getAdLoadFailedMessage("Native", "未知错误"));
        }
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
        String msg = "native ad render fail";
        String errMsg = AdUnionErrorCode.getAdLoadFailedMessage("Native", msg);
        AdLogger.log(TAG, errMsg);
        listenerWrapper.onNativeAdError(errMsg);
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
        // Only a non-null view is reported as loaded; a null view produces no callback.
        if (nativeExpressADView != null) {
            listenerWrapper.onNativeAdLoaded(nativeExpressADView);
        }
    }

    @Override
    public void onAdDestroy() {
        destroyAd();
    }


    private void destroyAd() {
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    private void renderAd(List<NativeExpressADView> adList) {
        // An empty list produces no callback at all, so the caller hears no result for this load.
        if (adList.size() > 0) {
            // The previous view is destroyed before it is replaced, so only one rendered view is
            // kept.
            if (null != nativeExpressADView) {
                nativeExpressADView.destroy();
            }
            nativeExpressADView = adList.get(0);

            // 数据监听,action
            if (nativeExpressADView.getBoundData().getAdPatternType() == 2) {
                nativeExpressADView.setMediaListener(this);
            }

            // Rendering is asynchronous; its outcome arrives in onRenderSuccess or onRenderFail.
            nativeExpressADView.render();
        }
    }

    /**
     * Reads nativeExpressAD, so it must run after loadAd has built the loader.
     */
    private void setVideoOption() {
        // VideoOption 针对广告缓冲策略设置，例如哪一类用户在哪种联网情况下可以自动开始视频
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(true).build();
        nativeExpressAD.setVideoOption(videoOption);
    }
}
