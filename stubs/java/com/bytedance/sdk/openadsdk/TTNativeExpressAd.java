// Plain stand-in for the ByteDance Pangle ad SDK, written for this project from its callers; not the vendor's code.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TTNativeExpressAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View view;
    private ExpressAdInteractionListener listener;
    private boolean destroyed;

    TTNativeExpressAd(Context context) {
        FrameLayout frame = new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (listener != null && !destroyed) {
                    listener.onAdShow(this, getInteractionType());
                }
            }
        };
        frame.setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad");
        frame.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        frame.setOnClickListener(v -> {
            if (listener != null && !destroyed) {
                listener.onAdClicked(v, getInteractionType());
            }
        });
        view = frame;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here, as are the download listener and slide interval; the real ad uses them.
     */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void setSlideIntervalTime(int intervalMillis) {
    }

    public int getInteractionType() {
        // Fixed at download here; the real ad reports its own type.
        return TTAdConstant.INTERACTION_TYPE_DOWNLOAD;
    }

    public void render() {
        // Always succeeds here; the real render can call onRenderFail.
        handler.post(() -> {
            if (listener != null && !destroyed) {
                listener.onRenderSuccess(view, view.getWidth(), view.getHeight());
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
