/*
 * A platform's banner implementation: loadBanner loads the given position for the activity and
 * reports to the listener, and onDestroy ends the banner.
 */
package com.elvatix.adunion.mads.banner.api;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuBannerAdListener;

public interface AuBannerApi {
    void loadBanner(Activity activity, AdPosition adPosition, OnAuBannerAdListener listener);

    void onDestroy();
}
