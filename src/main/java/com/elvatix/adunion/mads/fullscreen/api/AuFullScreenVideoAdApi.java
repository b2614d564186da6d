/*
 * Two steps: preloadVideoAd loads a position's video for an orientation and reports to the
 * listener, then show plays it in an activity; release ends it.
 */
package com.elvatix.adunion.mads.fullscreen.api;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;

public interface AuFullScreenVideoAdApi {
    void preloadVideoAd(Activity activity, AdPosition adPosition, int orientation, OnAuFullScreenVideoAdListener listener);

    void show(Activity activity, AdPosition adPosition);

    void release();
}
