// Plain stand-in for the ByteDance Pangle ad SDK, written for this project from its callers; not the vendor's code.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
