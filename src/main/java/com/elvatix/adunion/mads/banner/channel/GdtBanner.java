/*
 * Loads a banner through the qq UnifiedBannerView and acts as that view's own ad listener.
 * loadBanner resolves a live activity and checks by name that the SDK class exists. It then builds
 * a fresh view with getBanner and calls loadAD. The SDK callbacks forward load, failure, close and
 * click to the saved listener and record stat events. The activity, listener and bannerView fields
 * are shared between loadBanner and those callbacks, so loadBanner must set them before any
 * callback can use them.
 */
package com.elvatix.adunion.mads.banner.channel;

import android.app.Activity;
import android.view.ViewGroup;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;
import lib.support.common.util.ListenerChecker;
import lib.support.common.util.MainThreadUtils;

import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

public class GdtBanner extends BaseBanner implements UnifiedBannerADListener {
    /**
     * The class is looked up by this name before use, so an app built without this SDK gets a
     * failure callback instead of reaching the class.
     */
    private final static String CLASS_NAME = "com.qq.e.ads.banner2.UnifiedBannerView";
    private static final String TAG = "GdtBanner";

    private UnifiedBannerView bannerView = null;
    private Activity activity;
    private OnAuBannerAdListener listener;

    /**
     * Any previous banner is detached from its parent, if it has one, and destroyed before a new
     * one is built.
     */
    private UnifiedBannerView getBanner() {
        if (bannerView != null) {
            if (bannerView.getParent() != null) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            bannerView.destroy();
        }
        AdLogger.log(TAG, "load unityId = " + adPosition.positionId);
        // positionId comes from the adPosition that BaseBanner.loadBanner stored, and the activity
        // field set in loadBanner is the view's context.
        bannerView = new UnifiedBannerView(activity, adPosition.positionId, this);
        bannerView.setRefresh(0);
        return bannerView;
    }

    @Override
    public void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    @Override
    protected void loadBanner(OnAuBannerAdListener listener) {
        // The activity is fetched again on every load, so a banner reused across screens builds
        // its view on the current one.
        this.activity = getValidActivity();
        this.listener = listener;
        if (activity == null) {
            listener.onBannerFailed(AdUnionErrorCode.getAdLoadFailedMessage("Banner", "Activity is null"));
            return;
        }

        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            if (ListenerChecker.isValid(this.listener)) {
                listener.onBannerFailed(AdUnionErrorCode.getAdLoadFailedMessage("Banner", AdUnionErrorCode.getPlatformClassMissing(CLASS_NAME)));
            }
            return;
        }

        // getBanner tears down the previous view first, so each instance has one live view, and
        // the SDK result arrives in onADReceive or onNoAD.
        getBanner().loadAD();
    }

    @Override
    public void onADReceive() {
        // The load result is passed on from the main thread, and the listener receives bannerView
        // itself, the view created by the latest getBanner call.
        MainThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (ListenerChecker.isValid(listener)) {
                    listener.onBannerLoaded(bannerView);
                    StatUtils.statAdShowEvent(adPosition, "1");
                }
            }
        });
    }

    @Override
    public void onNoAD(AdError adError) {
        // A null error ends the call with no log and no callback.
        if (adError == null) {
            return;
        }
        // The SDK's code and message are formatted once, then used for both the log and the
        // failure callback.
        String log = AdUnionErrorCode.getAdLoadFailedMessage("Banner", adError.getErrorCode(), adError.getErrorMsg());
        AdLogger.log(TAG, log);
        if (ListenerChecker.isValid(listener)) {
            listener.onBannerFailed(log);
        }
    }

    @Override
    public void onADExposure() {
        AdLogger.log(TAG, "onADExposure");
    }

    @Override
    public void onADClosed() {
        if (ListenerChecker.isValid(listener)) {
            listener.onBannerClosed();
        }
    }

    @Override
    public void onADLeftApplication() {
        // Leaving the app is reported to the listener and to the stats in the same way as a click
        // in onADClicked.
        if (ListenerChecker.isValid(listener)) {
            listener.onBannerClicked();
            StatUtils.statAdClickEvent(adPosition, "1");
        }
    }

    @Override
    public void onADClicked() {
        if (ListenerChecker.isValid(listener)) {
            listener.onBannerClicked();
             StatUtils.statAdClickEvent(adPosition, "1");
        }
    }
}
