/*
 * Wraps the RewardVideoAD SDK object as a reward-video channel: loadAd builds and loads one
 * RewardVideoAD with this class as its listener. The SDK callbacks are then forwarded to
 * listenerWrapper, with caching reported as loaded, exposure as shown and the reward as complete.
 * show plays the stored ad once, and closing it reloads the same object for the next play.
 */
package com.elvatix.adunion.mads.reward.channel;

import android.app.Activity;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;
import lib.support.common.util.MainThreadUtils;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class GdtRewardVideoAd extends BaseRewardVideoAd implements RewardVideoADListener {
    private static final String TAG = "GdtRewardVideoAd";
    private static final String CLASS_NAME = "com.qq.e.ads.rewardvideo.RewardVideoAD";
    private RewardVideoAD rewardVideoAD;

    @Override
    protected void loadAd() {
        // Checks by class name, so a build without the SDK on the classpath reports failure
        // through the wrapper before any SDK type is touched.
        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage(
                    "Reward Video", AdUnionErrorCode.getPlatformClassMissing(CLASS_NAME)));
            return;
        }
        AdLogger.log(TAG, "load unityId = " + adPosition.positionId);
        // A new RewardVideoAD is built on every loadAd, replacing any earlier one; the reloads
        // after close reuse it.
        rewardVideoAD = new RewardVideoAD(activity, adPosition.positionId, this);
        rewardVideoAD.loadAD();
    }

    @Override
    public void show(Activity activity, AdPosition position) {
        // Three outcomes: no ad object reports not ready, a valid unshown ad plays, and an invalid
        // ad falls through to the message that its material was not cached.
        if (rewardVideoAD == null) {
            listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Reward Video", "AD not ready now!"));
            return;
        } else {
            // Valid but already shown reports not ready, as a missing ad does.
            if (rewardVideoAD.isValid()) {
                if (!rewardVideoAD.hasShown()) {
                    rewardVideoAD.showAD(activity);
                } else {
                    listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Reward Video", "AD not ready now!"));
                }
                return;
            }
        }
        listenerWrapper.onVideoAdFailed(AdUnionErrorCode.getAdLoadFailedMessage("Reward Video", "广告素材未缓存成功！"));
    }

    @Override
    public void onADLoad() {

    }

    @Override
    public void onVideoCached() {
        // Loaded is signalled only here, not in onADLoad, so callers hear of it only after the
        // video material is cached.
        listenerWrapper.onVideoAdLoaded();
    }

    @Override
    public void onADShow() {

    }

    @Override
    public void onADExpose() {
        listenerWrapper.onVideoAdShow();
    }

    @Override
    public void onReward(Map<String, Object> map) {
        listenerWrapper.onVideoAdComplete();
    }

    @Override
    public void onADClick() {
        listenerWrapper.onVideoAdClicked();
    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onADClose() {
        listenerWrapper.onVideoAdClosed();
        // 关闭后重新加载下一条广告
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and reloads only when loadAd built an ad object; the
                // request stat is recorded only for that reload.
                if (rewardVideoAD != null) {
                    rewardVideoAD.loadAD();
                    StatUtils.statAdRequestEvent(adPosition, "5");
                }
            }
        });
    }

    @Override
    public void onError(AdError adError) {
        // A null error still ends in a failure callback, with a fixed message, so the caller is
        // told either way.
        if (adError != null) {
            String errorMessage = AdUnionErrorCode.getAdLoadFailedMessage("Reward Video", adError.getErrorCode(), adError.getErrorMsg());
            AdLogger.log(TAG, errorMessage);
            listenerWrapper.onVideoAdFailed(errorMessage);
        } else {
            listenerWrapper.onVideoAdFailed("no ad filling");
        }
    }

}
