/*
 * Native ad callbacks: the loaded view to place in the layout, an error message, and click, close
 * and exposure events.
 */
package com.elvatix.adunion.listener;

import android.view.View;

public interface AuNativeAdListener {
    void onNativeAdLoaded(View view);

    void onNativeAdError(String message);

    void onNativeAdClicked();

    void onNativeAdClosed();

    void onNativeAdExposure();
}
