// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressADView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NativeExpressAD.NativeExpressADListener listener;
    private boolean destroyed;

    NativeExpressADView(Context context, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Ad");
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> {
            if (!destroyed) {
                listener.onADClicked(this);
            }
        });
    }

    public BoundData getBoundData() {
        return new BoundData();
    }

    public void setMediaListener(NativeExpressMediaListener mediaListener) {
    }

    /**
     * Always succeeds here unless the view was destroyed; the real view can report onRenderFail
     * instead.
     */
    public void render() {
        handler.post(() -> {
            if (!destroyed) {
                listener.onRenderSuccess(this);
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
            listener.onADExposure(this);
        }
    }

    public static final class BoundData {
        private BoundData() {
        }

        /**
         * Fixed at 1 for every ad in this stub.
         */
        public int getAdPatternType() {
            return 1;
        }
    }
}
