/*
 * Splash callbacks; there is no loaded event, only exposure, click, dismissal or failure.
 */
package com.elvatix.adunion.listener;

public interface OnAuSplashAdListener {
    void onSplashDismissed();

    void onSplashExposure();

    void onSplashClicked();

    void onSplashLoadFailed(String message);
}
