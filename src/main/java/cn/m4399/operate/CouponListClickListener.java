/*
 * Opens the coupon list dialog when the coupon tip strip is clicked. The listener keeps the
 * section, activity and pay view so the dismiss listener it creates can reach them.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.extension.person.CouponListDialog;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.recharge.RechargeManager;

class CouponListClickListener implements View.OnClickListener {
    final CouponSection section;
    final Activity activity;
    final View view;

    CouponListClickListener(CouponSection section, Activity activity, View view) {
        this.section = section;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // The dialog gets the configured game id and the code of the coupon flow's current
        // selection source. The two boolean arguments are fixed for this entry point.
        CouponListDialog dialog = new CouponListDialog(activity,
                ActivityTracker.getInstance().config().game.id, true,
                RechargeManager.getInstance().getCouponFlow().getSelection().source.code, false);
        dialog.show();
        // The listener is attached after show() and receives this listener, which gives it access
        // to the section and views.
        dialog.setOnDismissListener(new CouponListDismissListener(this));
        Analytics.track(107);
    }
}
