package com.elvatix.adunion.mads.interstitial.api;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;

/**
 * Load, then show: loadInterstitial reports to the listener, and show takes no arguments, so an
 * implementation keeps the loaded ad between the two calls.
 */
public interface AuInterstitialAdApi {
    void loadInterstitial(Activity activity, AdPosition adPosition, OnAuInterstitialAdListener listener);

    void show();

    void onDestroy();
}
