/*
 * Handles a cancelled coupon selector by dropping the section's reference to its dialog. The
 * coupon chosen earlier stays on the order.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

/**
 * The coupon selector was left without a choice: the order keeps its coupon.
 */
class CancelCallback implements DialogInterface.OnCancelListener {
    final CouponSelectorClickListener listener;

    CancelCallback(CouponSelectorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the reference is cleared; no coupon is changed.
        listener.section.selectorDialog = null;
    }
}
