// Plain stand-in for the ByteDance Pangle ad SDK, written for this project from its callers; not the vendor's code.
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;

    public enum RitScenes {
        GAME_GIFT_BONUS
    }
}
