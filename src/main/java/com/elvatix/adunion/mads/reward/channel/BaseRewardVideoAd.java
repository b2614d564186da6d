/*
 * Shared base for the channel reward-video ads: preloadVideoAd records the activity, position and
 * caller listener, then either fails at once while the base class reports the cooling time still
 * running, or hands off to the subclass's loadAd. Subclasses report every event through
 * listenerWrapper. release detaches the caller's listener from that wrapper.
 */
package com.elvatix.adunion.mads.reward.channel;

import android.app.Activity;

import com.elvatix.adunion.core.base.BaseAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.mads.reward.api.AuRewardVideoAdApi;

/**
 * 奖励视频广告基类，所有渠道的广告都要继承自此类
 */

public abstract class BaseRewardVideoAd extends BaseAd implements AuRewardVideoAdApi {

    protected Activity activity;

    protected AdPosition adPosition;
    /**
     * Created once per ad object and reused across loads; each preload replaces its listener and
     * position.
     */
    protected RewardVideoListenerWrapper listenerWrapper = new RewardVideoListenerWrapper(true);

    @Override
    public void preloadVideoAd(Activity activity, AdPosition position, OnAuRewardVideoAdListener listener) {
        listenerWrapper.setListener(listener);
        listenerWrapper.setAdPosition(position);
        adPosition = position;
        this.activity = activity;

        //冷却期内不加载，直接回调失败
        if (isInCoolingTime(position.coolingTime)) {
            // Goes straight to the caller's listener, so this failure skips the wrapper's logging,
            // stat recording and main-thread posting.
            listener.onVideoAdFailed(AdUnionErrorCode.getAdLoadTooFrequent(position.coolingTime));
            return;
        }
        loadAd();
    }

    protected abstract void loadAd();

    @Override
    public void release() {
        listenerWrapper.setListener(null);
    }
}
