// Plain stand-in for the Tencent GDT ad SDK, written for this project from its callers; not the vendor's code.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {
    /**
     * Exists only in this stub: when set, every ad load here reports no ad.
     */
    public static boolean stubFailLoads;

    public static void init(Context context, String appId) {
    }
}
