/*
 * Wraps RewardVideoAdController for one position, keeping the activity and listener so preload can
 * run again; building the object starts the first load.
 */
package com.elvatix.adunion;

import android.app.Activity;

import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.mads.reward.RewardVideoAdController;

/**
 * A reward video position, preloaded when built; a video that is not ready is loaded again when
 * asked for.
 */
public class AdUnionRewardVideo {
    private final Activity activity;
    private final String posId;
    private final OnAuRewardVideoAdListener listener;

    public AdUnionRewardVideo(Activity activity, String posId, OnAuRewardVideoAdListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
        preload();
    }

    private void preload() {
        RewardVideoAdController.getInstance().preload(activity, posId, listener);
    }

    public boolean isReady() {
        boolean ready = RewardVideoAdController.getInstance().isReady(posId);
        // A not-ready answer starts a fresh preload, so each isReady poll retries; the value
        // returned is the state before it.
        if (!ready) {
            preload();
        }
        return ready;
    }

    public void show() {
        RewardVideoAdController.getInstance().show(activity, posId);
    }
}
