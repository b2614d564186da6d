package com.elvatix.adunion.mads.reward.api;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;

/**
 * Preload, then show: preloadVideoAd loads a position's reward video and reports to the listener,
 * show plays it in an activity, and release ends it.
 */
public interface AuRewardVideoAdApi {
    void preloadVideoAd(Activity activity, AdPosition adPosition, OnAuRewardVideoAdListener listener);

    void show(Activity activity, AdPosition adPosition);

    void release();
}
