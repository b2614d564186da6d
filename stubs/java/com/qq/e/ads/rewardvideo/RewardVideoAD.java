// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;

public class RewardVideoAD {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RewardVideoADListener listener;
    private boolean valid;
    private boolean shown;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        handler.post(() -> {
            valid = !GDTAdSdk.stubFailLoads;
            if (!valid) {
                listener.onError(new AdError(1, "stand-in: no ad"));
                return;
            }
            shown = false;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean isValid() {
        return valid;
    }

    public boolean hasShown() {
        return shown;
    }

    /**
     * Plays nothing: show, exposure, completion, a reward with an empty map and close are all
     * posted at once, with no video watched.
     */
    public void showAD(Activity activity) {
        valid = false;
        shown = true;
        handler.post(() -> {
            listener.onADShow();
            listener.onADExpose();
            listener.onVideoComplete();
            listener.onReward(new HashMap<String, Object>());
            listener.onADClose();
        });
    }
}
