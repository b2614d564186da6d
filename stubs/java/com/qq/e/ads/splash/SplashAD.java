// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.ads.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

public class SplashAD {
    private static final long SHOW_MILLIS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SplashADListener listener;

    public SplashAD(Context context, String posId, SplashADListener listener) {
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        handler.post(() -> {
            if (GDTAdSdk.stubFailLoads) {
                listener.onNoAD(new AdError(1, "stand-in: no ad"));
                return;
            }
            FrameLayout view = new FrameLayout(container.getContext());
            view.setBackgroundColor(Color.LTGRAY);
            TextView label = new TextView(container.getContext());
            label.setText("Ad");
            view.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            view.setOnClickListener(v -> listener.onADClicked());
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onADPresent();
            listener.onADExposure();
            // Dismisses 3 s after showing, whatever the user does, and gives no onADTick countdown
            // as the real splash does.
            handler.postDelayed(listener::onADDismissed, SHOW_MILLIS);
        });
    }
}
