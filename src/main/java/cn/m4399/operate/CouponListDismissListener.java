/*
 * When the coupon list closes, the section loads coupons again with the activity and view the
 * click listener holds.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

/**
 * Once the coupon list closes, the coupons the player received there are loaded.
 */
class CouponListDismissListener implements DialogInterface.OnDismissListener {
    final CouponListClickListener listener;

    CouponListDismissListener(CouponListClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs on every dismiss, however the list was closed.
        listener.section.fetchCoupons(listener.activity, listener.view);
    }
}
