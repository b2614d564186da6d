/*
 * Opens the coupon selector dialog for the current order when the coupon entry is clicked. The
 * dialog is stored on the section so that a later channel click can dismiss it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;

class CouponSelectorClickListener implements View.OnClickListener {
    final CouponSection section;
    final Activity activity;
    final View view;

    CouponSelectorClickListener(CouponSection section, Activity activity, View view) {
        this.section = section;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        PayOrderInfo order = section.currentOrder();
        if (order == null) {
            return;
        }
        Analytics.track(51);
        // The code held before the dialog opens is kept so SelectionResultCallback can tell
        // whether the choice changed.
        String originalCode = order.couponId();
        section.selectorDialog = new CouponSelectorDialog(activity, originalCode,
                section.manualMode, new SelectionResultCallback(this, originalCode, order),
                new CancelCallback(this));
        section.selectorDialog.show();
    }
}
