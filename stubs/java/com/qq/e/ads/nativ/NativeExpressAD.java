// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
    }

    /**
     * Makes count grey placeholder views on the main looper without sending any request, where the
     * real SDK fetches ads for posId; the size and video option are ignored.
     */
    public void loadAD(int count) {
        handler.post(() -> {
            if (GDTAdSdk.stubFailLoads) {
                listener.onNoAD(new AdError(1, "stand-in: no ad"));
                return;
            }
            List<NativeExpressADView> ads = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ads.add(new NativeExpressADView(context, listener));
            }
            listener.onADLoaded(ads);
        });
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError error);

        void onADLoaded(List<NativeExpressADView> ads);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);
    }
}
