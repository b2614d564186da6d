/*
 * Keeps the activity and ad position shared by the banner channels, and refuses a load made during
 * the position's cooling time. Any other load goes to the subclass's loadBanner(listener).
 */
package com.elvatix.adunion.mads.banner.channel;

import android.app.Activity;

import com.elvatix.adunion.core.base.BaseAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.mads.banner.api.AuBannerApi;

import java.lang.ref.WeakReference;

public abstract class BaseBanner extends BaseAd implements AuBannerApi {
    protected WeakReference<Activity> activityWeakRef;
    protected AdPosition adPosition;

    @Override
    public void onDestroy() {
    }

    /**
     * Returns the activity only while it is still referenced and not finishing, and null
     * otherwise. Subclasses report that null as an "Activity is null" load failure.
     */
    public Activity getValidActivity() {
        if (activityWeakRef != null) {
            Activity activity = activityWeakRef.get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    @Override
    public void loadBanner(Activity activity, AdPosition adPosition, OnAuBannerAdListener listener) {
        // Both fields are stored before the cooling check, so subclasses read this call's activity
        // and position through getValidActivity and adPosition.
        activityWeakRef = new WeakReference<>(activity);
        this.adPosition = adPosition;

        // When isInCoolingTime reports true for the position's coolingTime, the listener gets a
        // too-frequent error and no channel load starts.
        if (isInCoolingTime(adPosition.coolingTime)) {
            listener.onBannerFailed(AdUnionErrorCode.getAdLoadTooFrequent(adPosition.coolingTime));
            return;
        }

        loadBanner(listener);
    }

    protected abstract void loadBanner(OnAuBannerAdListener listener);

}
