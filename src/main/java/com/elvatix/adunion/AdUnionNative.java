/*
 * Keeps only the position id: the activity, size and listener go to NativeAdController at once,
 * and onAdDestroy releases the ad by that id.
 */
package com.elvatix.adunion;

import android.app.Activity;

import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.mads.nativead.NativeAdController;
import com.elvatix.adunion.model.NativeAdSize;

/**
 * A native ad, loaded when built; its view reaches the listener.
 */
public class AdUnionNative {
    private final String posId;

    public AdUnionNative(Activity activity, String posId, NativeAdSize size, AuNativeAdListener listener) {
        this.posId = posId;
        NativeAdController.getInstance().loadNativeAd(activity, posId, size, listener);
    }

    public void onAdDestroy() {
        NativeAdController.getInstance().onDestroy(posId);
    }
}
