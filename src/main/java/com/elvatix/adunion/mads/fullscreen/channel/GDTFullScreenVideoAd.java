/*
 * Channel implementation on the UnifiedInterstitialAD full-screen API. loadAd checks by name that
 * the class is present, then builds a new ad for the position id with this as listener, applies
 * video options and starts loading. Loaded is signalled on onVideoCached; onADReceive only
 * attaches the media listener. onNoAD and onVideoError both map to failure, exposure to show,
 * click to click, and video completion to complete(false). Closing reports closed and starts the
 * next load at once. show needs the class, a built ad and isValid true.
 */
package com.elvatix.adunion.mads.fullscreen.channel;

import android.app.Activity;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

public class GDTFullScreenVideoAd extends BaseFullScreenVideoAd implements UnifiedInterstitialADListener, UnifiedInterstitialMediaListener {

    /**
     * Checked by name before each load and show, so a missing library becomes a failure message.
     */
    private static final String CLASS_NAME = "com.qq.e.ads.interstitial2.UnifiedInterstitialAD";
    private static final String TAG = GDTFullScreenVideoAd.class.getSimpleName();
    private UnifiedInterstitialAD expressInterstitialAD;

    /**
     * Must run after expressInterstitialAD is assigned in loadAd and before loadFullScreenAD.
     */
    private void setVideoOption() {
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayMuted(false)
                .setAutoPlayPolicy(0)
                .build();
        expressInterstitialAD.setVideoOption(videoOption);
        expressInterstitialAD.setMaxVideoDuration(30);
    }

    @Override
    protected void loadAd() {
        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", AdUnionErrorCode.getPlatformClassMissing(CLASS_NAME)));
            return;
        }

        AdLogger.log(TAG, "load unityId = " + adPosition.positionId);
        // A new ad object on every load, including the reload after close, replaces the previous
        // one.
        expressInterstitialAD = new UnifiedInterstitialAD(activity, adPosition.positionId, this);
        setVideoOption();
        expressInterstitialAD.loadFullScreenAD();
    }

    @Override
    public void onADReceive() {
        // The media listener is attached only after an ad arrives, so video callbacks concern the
        // received ad.
        expressInterstitialAD.setMediaListener(this);
    }

    @Override
    public void onVideoCached() {
        // Loaded is reported only once the video is cached, so through the base wrapper the
        // strategy calls setReady only when media can play.
        listenerWrapper.onVideoAdLoaded();
    }

    @Override
    public void onNoAD(AdError adError) {
        // A null error still produces a failure, with a generic message, so the strategy always
        // advances or reports.
        if (adError != null) {
            String errorMessage = AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", adError.getErrorCode(), adError.getErrorMsg());
            AdLogger.log(TAG, errorMessage);
            listenerWrapper.onVideoAdFailed(errorMessage);
        } else {
            listenerWrapper.onVideoAdFailed("no ad filling");
        }
    }

    @Override
    public void onRenderSuccess() {

    }

    @Override
    public void onRenderFail() {

    }

    @Override
    public void onADClicked() {
        listenerWrapper.onAdVideoBarClick();
    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoInit() {

    }

    @Override
    public void onVideoLoading() {

    }

    @Override
    public void onVideoReady(long l) {

    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoComplete() {
        // Always false here, so a completed video never records a not-complete stat.
        listenerWrapper.onVideoAdComplete(false);
    }

    @Override
    public void onVideoError(AdError adError) {
        // Playback errors take the same failure path as load errors, which can make the strategy
        // move to its next position.
        if (adError != null) {
            String errorMessage = AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", adError.getErrorCode(), adError.getErrorMsg());
            AdLogger.log(TAG, errorMessage);
            listenerWrapper.onVideoAdFailed(errorMessage);
        } else {
            listenerWrapper.onVideoAdFailed("no ad filling");
        }
    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onVideoPageOpen() {

    }

    @Override
    public void onVideoPageClose() {

    }

    @Override
    public void onADExposure() {
        listenerWrapper.onVideoAdShow();
    }

    @Override
    public void onADOpened() {

    }

    @Override
    public void onADClosed() {
        // Reloads directly through loadAd, bypassing preloadVideoAd's cooling-time check; the
        // request stat is recorded after the reload starts.
        listenerWrapper.onVideoAdClosed();
        loadAd();
        StatUtils.statAdRequestEvent(adPosition, "6");
    }

    @Override
    public void show(Activity activity, AdPosition adPosition) {
        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", AdUnionErrorCode.getPlatformClassMissing(CLASS_NAME)));
            return;
        }
        if (expressInterstitialAD != null) {
            // A built ad that is not valid reports a failure instead of showing.
            if (expressInterstitialAD.isValid()) {
                expressInterstitialAD.showFullScreenAD(activity);
            } else {
                listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", "\u5e7f\u544a\u7d20\u6750\u672a\u7f13\u5b58\u6210\u529f\uff01"));
            }
        } else {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Full Screen Video", "AD not ready now!"));
        }
    }
}
