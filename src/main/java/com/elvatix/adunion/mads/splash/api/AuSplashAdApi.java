package com.elvatix.adunion.mads.splash.api;

import android.app.Activity;
import android.view.ViewGroup;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuSplashAdListener;

/**
 * loadSplash shows the splash in the given container; the lifecycle methods let the host activity
 * pass on its resume, pause, stop, restart and destroy to the platform.
 */
public interface AuSplashAdApi {
    void loadSplash(Activity activity, ViewGroup splashContainer, AdPosition adPosition, OnAuSplashAdListener listener);

    void onResume();

    void onPause();

    void onDestroy();

    void onStop();

    void onRestart();
}
