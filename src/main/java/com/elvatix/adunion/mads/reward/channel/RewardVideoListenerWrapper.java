/*
 * Sits between each channel ad and the caller's OnAuRewardVideoAdListener: every event is logged,
 * then recorded as a stat for show, click, failure or an unfinished close when needStat is set,
 * and then re-posted to the main thread. The caller's listener is read inside each posted
 * Runnable, so setListener(null) from release also drops callbacks already posted but not yet run.
 * isVideoCompleted links the complete and close events of one play.
 */
package com.elvatix.adunion.mads.reward.channel;

import lib.support.common.util.AdLogger;
import lib.support.common.util.MainThreadUtils;

import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.mads.base.BaseListenerWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

public class RewardVideoListenerWrapper extends BaseListenerWrapper implements OnAuRewardVideoAdListener {

    private static final String TAG = "au4399-reward-video";
    private OnAuRewardVideoAdListener listener;
    /**
     * Set when the reward arrives and read then cleared on close; both happen before the
     * main-thread posting, on whatever thread the channel calls from.
     */
    protected AtomicBoolean isVideoCompleted = new AtomicBoolean(false);

    public RewardVideoListenerWrapper() {
        super();
    }

    public RewardVideoListenerWrapper(boolean needStatAll) {
        super(needStatAll);
    }

    @Override
    public void onVideoAdLoaded() {
        AdLogger.log(TAG, "video ad loaded");
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdLoaded();
                }
            }
        });

    }

    @Override
    public void onVideoAdShow() {
        AdLogger.log(TAG, "video ad show");
        if (needStat) {
            StatUtils.statAdShowEvent(adPosition, "5");
        }
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdShow();
                }
            }
        });
    }

    @Override
    public void onVideoAdClicked() {
        AdLogger.log(TAG, "video ad clicked");
        if (needStat) {
            StatUtils.statAdClickEvent(adPosition, "5");
        }
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdClicked();
                }
            }
        });
    }

    @Override
    public void onVideoAdComplete() {
        AdLogger.log(TAG, "video ad complete");
        isVideoCompleted.set(true);
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdComplete();
                }
            }
        });
    }

    @Override
    public void onVideoAdClosed() {
        AdLogger.log(TAG, "video ad closed");
        // Example: a user who closes before the reward fires leaves the flag false, so a
        // not-complete stat is recorded; after a reward it is true and nothing is recorded.
        if(!isVideoCompleted.get()  && needStat) {
            StatUtils.statAdVideoNotCompleteEvent(adPosition, "5");
        }
        // Cleared on every close so the next play of a reused ad starts as not completed.
        isVideoCompleted.set(false);
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdClosed();
                }
            }
        });

    }

    @Override
    public void onVideoAdFailed(final String message) {
        AdLogger.log(TAG, message);
        if (needStat) {
            StatUtils.statAdVideoErrorEvent(adPosition, "5");
        }
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdFailed(message);
                }
            }
        });
    }


    /**
     * Each posted Runnable reads this field when it runs, so a swap also redirects callbacks
     * already queued.
     */
    public void setListener(OnAuRewardVideoAdListener listener) {
        this.listener = listener;
    }
}
