package com.elvatix.adunion.mads.nativead.api;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.model.NativeAdSize;

/**
 * preload loads a native ad of the given size and passes its view to the listener's
 * onNativeAdLoaded; onAdDestroy ends the ad.
 */
public interface AuNativeAdApi {
    void preload(Activity activity, AdPosition adPosition, NativeAdSize nativeAdSize, AuNativeAdListener listener);

    void onAdDestroy();
}
