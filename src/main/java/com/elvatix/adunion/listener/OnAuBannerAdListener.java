/*
 * Banner callbacks: the loaded banner view, a failure message, and click and close events.
 */
package com.elvatix.adunion.listener;

import android.view.View;

public interface OnAuBannerAdListener {
    void onBannerLoaded(View view);

    void onBannerFailed(String message);

    void onBannerClicked();

    void onBannerClosed();
}
