/*
 * Runs after coupons have loaded for an order. Outside manual mode it applies the coupon code for
 * the order's channel and reports it as an automatic update. It then redraws the payment views and
 * loads discounts through DiscountRefreshCallback, which reads this object's fields.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Select coupon automatically when the manual mode is switched off.
 */
class CouponSelectionCallback implements ResultCallback<Void> {
    final CouponSection section;
    final Activity activity;
    final View view;
    final RechargeManager recharge;
    final int money;

    CouponSelectionCallback(
            CouponSection section, Activity activity, View view, RechargeManager recharge,
            int money) {
        this.section = section;
        this.activity = activity;
        this.view = view;
        this.recharge = recharge;
        this.money = money;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        PayOrderInfo pay = section.currentOrder();

        // Returns without redrawing when the order is gone, so the discount load is skipped too.
        if (pay == null) {
            return;
        }

        // The update is reported with true, whereas SelectionResultCallback reports a dialog
        // choice with false.
        if (!section.manualMode) {
            // Update coupons for the order if haven't selected
            String selection = RechargeManager.getInstance().getCouponCode(pay.channelId());
            pay.setCouponCode(selection);

            // Notify the automatic selection
            section.callback.onCouponUpdated(true, selection);
        }

        section.refreshViews(activity, view);

        // Load discounts
        recharge.getCouponFlow().load(money, new DiscountRefreshCallback(this));
    }
}
