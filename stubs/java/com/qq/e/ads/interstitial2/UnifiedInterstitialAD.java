// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

/**
 * Shows nothing: show posts open, exposure, video start and end, and close all at once, where the
 * real ad stays up until the user closes it; the video options are ignored.
 */
public class UnifiedInterstitialAD {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UnifiedInterstitialADListener listener;
    private UnifiedInterstitialMediaListener mediaListener;
    private boolean valid;
    private boolean destroyed;

    public UnifiedInterstitialAD(Context context, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
    }

    public void setMaxVideoDuration(int seconds) {
    }

    public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void loadAD() {
        load();
    }

    public void loadFullScreenAD() {
        load();
    }

    public boolean isValid() {
        return valid;
    }

    public void show() {
        showAd();
    }

    public void showFullScreenAD(Activity activity) {
        showAd();
    }

    public void destroy() {
        destroyed = true;
    }

    private void load() {
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            valid = !GDTAdSdk.stubFailLoads;
            if (!valid) {
                listener.onNoAD(new AdError(1, "stand-in: no ad"));
                return;
            }
            listener.onADReceive();
            listener.onVideoCached();
            listener.onRenderSuccess();
        });
    }

    private void showAd() {
        valid = false;
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            listener.onADOpened();
            listener.onADExposure();
            if (mediaListener != null) {
                mediaListener.onVideoStart();
                mediaListener.onVideoComplete();
            }
            listener.onADClosed();
        });
    }
}
