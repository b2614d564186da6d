/*
 * Base for pay-page binders: a subclass implements bindView to fill one page view, and the helpers
 * here read shared recharge state (config, current order, coupons) from the RechargeManager
 * singleton and the user from ActivityTracker. Each helper call sees whatever those singletons
 * hold at that moment. The view helpers look views up by resource id and wire clicks, and both
 * back-button styles route to the activity's onBackPressed. bindOrderInfo reads the current order
 * without a null check, so it relies on RechargeManager already holding one.
 */
package cn.m4399.operate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelSelection;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ClickBinder;
import cn.m4399.operate.support.app.TitleBar;

import java.util.List;

public abstract class ChannelInflator {


    /**
     * Subclasses fill the given view v. The flags, selection and callback are passed through
     * exactly as the caller gives them, with no defaults applied here.
     */
    public abstract void bindView(AbsActivity activity,
                              View v,
                              boolean expandChannels,
                              boolean manualMode,
                              ChannelSelection channelSelection,
                              CouponCallback callback);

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

    protected void bindOrderInfo(View rootView) {
        PayOrderInfo orderInfo = currentOrder();
        // load() runs before getPayableAmount and getCommodity are read, so both displayed values
        // come from the loaded order. The amount is shown as its plain integer text, e.g. 600
        // becomes "600".
        orderInfo.load();
        int payableAmount = orderInfo.getPayableAmount();
        ((TextView) rootView.findViewById(
                ResUtils.id("m4399_ope_pay_order_commodity")))
                .setText(orderInfo.getCommodity().toHtml());
        ((TextView) rootView.findViewById(ResUtils.id("m4399_ope_pay_order_payable")))
                .setText(String.valueOf(payableAmount));
    }

    protected final CouponManager getCouponManager() {
        return RechargeManager.getInstance().getCouponManager();
    }

    protected final PayOrderInfo currentOrder() {
        return RechargeManager.getInstance().getOrder();
    }

    protected final List<Coupon> availableCoupons() {
        return RechargeManager.getInstance().getAvailableCoupons();
    }

    protected final List<Coupon> getInvalidCoupons() {
        return RechargeManager.getInstance().getCouponHistory();
    }

    /**
     * The player's coupons: whether they could be loaded, so they may be chosen.
     */
    protected final CouponManager channelState() {
        // Returns the very same CouponManager instance as getCouponManager; it holds no separate
        // state.
        return getCouponManager();
    }

    /**
     * The pay page's title bar, whose back key leaves the page.
     */
    protected TitleBar bindActionRow(final AbsActivity activity, View v) {
        return new TitleBar(v).setBackAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    protected final UserModel getUser() {
        return ActivityTracker.getInstance().getUser();
    }

    protected final void setTextById(View parent, int viewId, int res) {
        // A missing view is skipped silently, so layouts that lack this id can share the code. res
        // is a string resource id, not literal text.
        TextView vText = parent.findViewById(viewId);
        if (vText != null) vText.setText(res);
    }

    protected final void bindClick(View parent, int viewId, View.OnClickListener listener) {
        View vEntry = parent.findViewById(viewId);
        if (vEntry != null) {
            // Clickable and focusable are set before the listener, so views not marked clickable
            // in their layout still receive taps. A missing view is skipped.
            vEntry.setClickable(true);
            vEntry.setFocusable(true);
            vEntry.setOnClickListener(listener);
        }
    }
}
