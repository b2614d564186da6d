// Plain stand-in for the ByteDance Pangle ad SDK, written for this project from its callers; not the vendor's code.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TTSplashAd {
    private static final long SHOW_MILLIS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout view;
    private AdInteractionListener listener;

    TTSplashAd(Context context) {
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad");
        view.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(v, TTAdConstant.INTERACTION_TYPE_DOWNLOAD);
            }
        });
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
        // Show is posted at once and time-over after SHOW_MILLIS from setting the listener; with
        // no skip button onAdSkip never fires, unlike the real splash.
        handler.post(() -> listener.onAdShow(view, TTAdConstant.INTERACTION_TYPE_DOWNLOAD));
        handler.postDelayed(listener::onAdTimeOver, SHOW_MILLIS);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
