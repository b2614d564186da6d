// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.ads.banner2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UnifiedBannerADListener listener;
    private boolean destroyed;

    public UnifiedBannerView(Context context, String posId, UnifiedBannerADListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad");
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> {
            if (!destroyed) {
                listener.onADClicked();
            }
        });
    }

    /**
     * Ignored; the real banner auto-refreshes at this interval.
     */
    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            if (GDTAdSdk.stubFailLoads) {
                listener.onNoAD(new AdError(1, "stand-in: no ad"));
            } else {
                listener.onADReceive();
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!destroyed) {
            // Fires on each attach, even before loadAD answers; the real banner reports exposure
            // of a shown ad.
            listener.onADExposure();
        }
    }
}
