/*
 * Handles the code chosen in the coupon selector dialog. If it differs from the code held when the
 * dialog opened, it stores the code on the order, switches the section to manual mode, reports a
 * manual update and redraws. An unchanged choice does nothing.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class SelectionResultCallback implements ResultCallback<String> {
    final CouponSelectorClickListener listener;
    final String originalCode;
    final PayOrderInfo order;

    SelectionResultCallback(CouponSelectorClickListener listener, String originalCode,
                            PayOrderInfo order) {
        this.listener = listener;
        this.originalCode = originalCode;
        this.order = order;
    }

    @Override
    public void onResult(AlResult<String> response) {
        String choice = response.data();
        // TextUtils.equals treats two nulls as equal, so clearing an already empty selection
        // counts as unchanged.
        boolean selectionChanged = !TextUtils.equals(choice, originalCode);

        if (selectionChanged) {
            Analytics.track(53);

            // Update order with code if changed.
            order.setCouponCode(choice);

            // Switch to manual mode and notify the selection
            listener.section.manualMode = true;
            listener.section.callback.onCouponUpdated(false, choice);

            listener.section.refreshViews(listener.activity, listener.view);

            // refreshViews does not touch the tip strip. The strip is hidden here unless
            // showCouponTip last made it the coupon-list entry.
            if (!listener.section.couponTipShown) {
                CouponSection.updateTipVisibility(listener.section, listener.view, View.GONE);
            }
        }
    }
}
