/*
 * Wraps FullScreenVideoAdController for one position, keeping the activity, orientation and
 * listener so the same preload can be repeated.
 */
package com.elvatix.adunion;

import android.app.Activity;

import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.adunion.mads.fullscreen.FullScreenVideoAdController;

/**
 * A full-screen video position, preloaded when built; a video that is not ready is loaded again
 * when asked for.
 */
public class AdUnionFullScreenVideo {
    private final Activity activity;
    private final String posId;
    private final int orientation;
    private final OnAuFullScreenVideoAdListener listener;

    public AdUnionFullScreenVideo(Activity activity, String posId, int orientation, OnAuFullScreenVideoAdListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.orientation = orientation;
        this.listener = listener;
        // Loading starts as soon as the object is built.
        preload();
    }

    private void preload() {
        FullScreenVideoAdController.getInstance().preload(activity, posId, orientation, listener);
    }

    /**
     * A false answer also starts a new preload, so polling isReady retries the load; the value
     * returned is the state before that preload.
     */
    public boolean isReady() {
        boolean ready = FullScreenVideoAdController.getInstance().isReady(posId);
        if (!ready) {
            preload();
        }
        return ready;
    }

    public void show() {
        FullScreenVideoAdController.getInstance().show(activity, posId);
    }
}
