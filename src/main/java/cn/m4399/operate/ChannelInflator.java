package cn.m4399.operate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelData;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ClickBinder;

import java.util.List;

public abstract class ChannelInflator {


    public abstract void show(AbsActivity activity,
                              View v,
                              boolean showBackButton,
                              boolean showCloseButton,
                              ChannelData channel,
                              ChannelCallback callback);

    protected final RechargeConfig getPayManager() {
        return RechargeManager.getInstance().getConfig();
    }

    protected ClickBinder bindBackButton(final AbsActivity activity, View v) {
        return new ClickBinder(v).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    protected void fillOrderInfo(View rootView) {
        PayOrderInfo orderInfo = getOrderInfo();
        orderInfo.load();
        int payableAmount = orderInfo.getPayableAmount();
        ((TextView) rootView.findViewById(
                ResUtils.id("m4399_ope_pay_order_commodity")))
                .setText(orderInfo.getCommodity().getName());
        ((TextView) rootView.findViewById(ResUtils.id("m4399_ope_pay_order_payable")))
                .setText(String.valueOf(payableAmount));
    }

    protected final CouponManager getCouponManager() {
        return RechargeManager.getInstance().getCouponManager();
    }

    protected final PayOrderInfo getOrderInfo() {
        return RechargeManager.getInstance().getOrder();
    }

    protected final List<Coupon> getValidCoupons() {
        return RechargeManager.getInstance().getCouponHistory();
    }

    protected final List<Coupon> getInvalidCoupons() {
        return RechargeManager.getInstance().getAvailableCoupons();
    }

    protected final UserModel getUser() {
        return ActivityTracker.getInstance().getUser();
    }

    protected final void setTextById(View parent, int viewId, int res) {
        TextView vText = parent.findViewById(viewId);
        if (vText != null) vText.setText(res);
    }

    protected final void setClickListenerById(View parent, int viewId, View.OnClickListener listener) {
        View vEntry = parent.findViewById(viewId);
        if (vEntry != null) {
            vEntry.setClickable(true);
            vEntry.setFocusable(true);
            vEntry.setOnClickListener(listener);
        }
    }
}
