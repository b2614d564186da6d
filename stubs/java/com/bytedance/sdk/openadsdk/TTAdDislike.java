// Plain stand-in for the ByteDance Pangle ad SDK, written for this project from its callers; not the vendor's code.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
