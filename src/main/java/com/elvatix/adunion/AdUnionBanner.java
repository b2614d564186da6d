/*
 * A thin front for BannerController keyed by posId. The constructor registers the position with
 * its listener; loadAd registers it again when config is present, then asks the controller to load
 * the banner into the activity.
 */
package com.elvatix.adunion;

import android.app.Activity;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.data.AdPlatformManager;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.mads.banner.BannerController;

/**
 * A banner position: built once, loaded with loadAd(); the loaded view reaches the listener.
 */
public class AdUnionBanner {
    private final Activity activity;
    private final String posId;
    private final OnAuBannerAdListener listener;

    public AdUnionBanner(Activity activity, String posId, OnAuBannerAdListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
        BannerController.getInstance().createBannerInstance(posId, listener);
    }

    public void loadAd() {
        // A banner built before the config arrived has no strategy yet: make it now.
        if (SDKConfiguration.getApplicationContext() != null
                && AdPlatformManager.getAdPositionMeta("1", posId) != null) {
            BannerController.getInstance().createBannerInstance(posId, listener);
        }
        BannerController.getInstance().loadBanner(activity, posId);
    }
}
