/*
 * Forwards each OnAuFullScreenVideoAdListener callback to a replaceable inner listener on the main
 * thread and logs it under a fixed tag. When needStat is set it also records error, show, click
 * and not-complete stats for adPosition with the "6" key. Loaded and closed are never counted. The
 * inner listener is read inside the posted Runnable, not when the callback arrives, so
 * setListener(null) before a queued callback runs drops that callback.
 */
package com.elvatix.adunion.mads.fullscreen.channel;

import lib.support.common.util.MainThreadUtils;
import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.adunion.mads.base.BaseListenerWrapper;

public class FullScreenVideoListenerWrapper extends BaseListenerWrapper implements OnAuFullScreenVideoAdListener {
    private static final String TAG = "au4399-fullscreen-video";

    private OnAuFullScreenVideoAdListener listener;

    public FullScreenVideoListenerWrapper(){}

    /**
     * The no-argument constructor leaves needStat to the base class default.
     */
    public FullScreenVideoListenerWrapper(boolean needStat) {
        super(needStat);
    }

    public void setListener(OnAuFullScreenVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onVideoAdFailed(final String errorMessage) {
        AdLogger.log(TAG, "full screen :" + errorMessage);
        // The stat is recorded on the calling thread before the callback is posted.
        if (needStat) StatUtils.statAdVideoErrorEvent(adPosition, "6");
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onVideoAdFailed(errorMessage);
            }
        });
    }

    @Override
    public void onVideoAdLoaded() {
        AdLogger.log(TAG, "full screen video ad loaded");
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onVideoAdLoaded();
            }
        });
    }

    @Override
    public void onVideoAdShow() {
        AdLogger.log(TAG, "full screen video ad show");
        if (needStat) StatUtils.statAdShowEvent(adPosition, "6");

        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onVideoAdShow();
            }
        });
    }

    @Override
    public void onAdVideoBarClick() {
        AdLogger.log(TAG, "full screen video ad clicked");
        if (needStat) StatUtils.statAdClickEvent(adPosition, "6");
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdVideoBarClick();
            }
        });
    }

    @Override
    public void onVideoAdClosed() {
        AdLogger.log(TAG, "full screen video ad closed");

        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onVideoAdClosed();
            }
        });
    }

    @Override
    public void onVideoAdComplete(final boolean skip) {
        AdLogger.log(TAG, "full screen video ad complete (" + skip + ")");
        // Only skip true counts as not complete; false just forwards, which is what
        // GDTFullScreenVideoAd sends on normal completion.
        if (skip){
            if (needStat) StatUtils.statAdVideoNotCompleteEvent(adPosition, "6");
        }
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onVideoAdComplete(skip);
            }
        });
    }
}
