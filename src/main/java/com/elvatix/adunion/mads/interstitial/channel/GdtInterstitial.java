/*
 * Loads and shows an interstitial through the GDT UnifiedInterstitialAD and forwards its callbacks
 * to the shared listener wrapper. loadAd checks that the SDK class exists, creates the SDK ad
 * object once and reuses it, applies video options and requests an ad. isLoaded becomes true only
 * when rendering succeeds. It is cleared on a failure, on a new load and on a show attempt. show
 * plays the ad only when it is loaded and still valid; otherwise it reports a load failure.
 */
package com.elvatix.adunion.mads.interstitial.channel;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.concurrent.atomic.AtomicBoolean;

public class GdtInterstitial extends BaseInterstitialAd {
    private static final String TAG = "GdtInterstitial";
    private static final String CLASS_NAME = "com.qq.e.ads.interstitial2.UnifiedInterstitialAD";
    private UnifiedInterstitialAD iad;
    /**
     * Set only by onRenderSuccess and used to decide whether show may play the ad.
     */
    private AtomicBoolean isLoaded = new AtomicBoolean(false);

    private void setVideoOption() {
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayMuted(false) // 控制自动播放模式下是否静音
                .setAutoPlayPolicy(0) // 设置自动播放策略
                .build();
        iad.setVideoOption(videoOption);
        iad.setMaxVideoDuration(30);
    }

    @Override
    protected void loadAd() {

        // When the SDK class cannot be found, the load fails through the wrapper before any GDT
        // type is used.
        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            listenerWrapper.onInterstitialLoadFailed(AdUnionErrorCode.getAdLoadFailedMessage("Interstitial", AdUnionErrorCode.getPlatformClassMissing(CLASS_NAME)));
            return;
        }

        // Cleared first, so a flag left from an earlier render cannot let show run while this new
        // request is pending.
        isLoaded.set(false);
        AdLogger.log(new String[]{TAG, "load unityId = " + adPosition.positionId});
        // The SDK object and its listener are created only on the first load. Later loads reuse
        // them, and the listener reads the current adPosition field and wrapper each time.
        if (iad == null) {
            iad = new UnifiedInterstitialAD(activity, adPosition.positionId, new UnifiedInterstitialADListener() {
                @Override
                public void onADReceive() {
                }

                @Override
                public void onVideoCached() {

                }

                @Override
                public void onNoAD(AdError adError) {
                    // A null error still clears the flag, but the caller gets no failure callback.
                    if (adError != null) {
                        String errorMsg = AdUnionErrorCode
                                .getAdLoadFailedMessage("Interstitial", adError.getErrorCode(), adError.getErrorMsg());
                        AdLogger.log(new String[]{TAG, errorMsg});
                        listenerWrapper.onInterstitialLoadFailed(errorMsg);
                    }
                    isLoaded.set(false);
                }

                @Override
                public void onADOpened() {

                }

                @Override
                public void onADExposure() {
                    // Show stats are recorded here on exposure; click stats are recorded by the
                    // wrapper.
                    StatUtils.statAdShowEvent(adPosition, "3");
                }

                @Override
                public void onADClicked() {
                    listenerWrapper.onInterstitialClicked();
                }

                @Override
                public void onADLeftApplication() {

                }

                @Override
                public void onADClosed() {
                    listenerWrapper.onInterstitialClosed();
                }

                @Override
                public void onRenderSuccess() {
                    // Loaded is reported on render success rather than onADReceive, so the caller
                    // hears it only once the ad is rendered.
                    listenerWrapper.onInterstitialLoaded();
                    isLoaded.set(true);
                }

                @Override
                public void onRenderFail() {
                    String msg = AdUnionErrorCode.getAdLoadFailedMessage("Interstitial", "Render Fail");
                    AdLogger.log(new String[]{TAG, msg});
                    listenerWrapper.onInterstitialLoadFailed(msg);
                    isLoaded.set(false);
                }
            });

        }
        // Video options are applied again on every load, including when an existing SDK object is
        // reused.
        setVideoOption();
        iad.loadAD();
        // The request stat is recorded after loadAD is issued, so a missing-class failure above
        // records none.
        StatUtils.statAdRequestEvent(adPosition, "3");
    }

    @Override
    public void onDestroy() {
        // Releases the SDK ad; the wrapper listener set in loadInterstitial is left in place.
        if (iad != null) {
            iad.destroy();
        }
    }

    @Override
    public void show() {
        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            listenerWrapper.onInterstitialLoadFailed(AdUnionErrorCode.getAdLoadFailedMessage("Interstitial", AdUnionErrorCode.getPlatformClassMissing(CLASS_NAME)));
            return;
        }
        // Example: after onRenderSuccess, isLoaded is true, so the first show plays the ad and
        // clears the flag. A second show without reloading reports "AD not ready now!".
        if (iad != null && isLoaded.get()) {
            // A rendered ad that is no longer valid is reported as a load failure with the
            // material-not-cached message.
            if (iad != null && iad.isValid()) {
                iad.show();
            } else {
                String msg = AdUnionErrorCode.getAdLoadFailedMessage("Interstitial", "广告素材未缓存成功！");
                AdLogger.log(new String[]{TAG, msg});
                listenerWrapper.onInterstitialLoadFailed(msg);
            }
            // Cleared whether or not the ad was shown, so each render allows one show attempt.
            isLoaded.set(false);
        } else {
            listenerWrapper.onInterstitialLoadFailed(AdUnionErrorCode.getAdLoadFailedMessage("Interstitial", "AD not ready now!"));
        }
    }

}
