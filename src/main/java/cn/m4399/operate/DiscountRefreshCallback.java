/*
 * Redraws the coupon tip strip once discounts have loaded. It uses the same branches as
 * selectChannel, plus one more: in manual mode with the coupon flow off, the strip is hidden.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class DiscountRefreshCallback implements ResultCallback<CouponSummary> {
    final CouponSelectionCallback listener;

    DiscountRefreshCallback(CouponSelectionCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(AlResult<CouponSummary> result) {
        // Also returns when the order has no status, since every branch below reads it.
        if (listener.section.currentOrder() == null
                || listener.section.currentOrder().getStatus() == null) {
            return;
        }

        if (listener.section.currentOrder().getStatus().isUnavailable()) {
            CouponSection.updateTipVisibility(listener.section, listener.view, View.GONE);
        } else if (listener.recharge.getCouponFlow().isEnabled()) {
            // Redraw the tip after loading coupons
            listener.section.showCouponTip(listener.activity, listener.view);
        } else if (!listener.section.manualMode) {
            listener.section.showAutoSelectedTip(listener.view);
        } else {
            CouponSection.updateTipVisibility(listener.section, listener.view, View.GONE);
        }
    }
}
