/*
 * Runs the pay page of a recharge. initView builds a Model for the order's channel, binds the
 * coupon section and wires the confirm button to pay; select swaps the order's channel and
 * rebuilds the Model when the player picks another one. pay copies the card inputs into the order
 * params when needed, remembers the channel and hands the order to the Model's confirm action. Its
 * result is written into the manager's pay status before the status page is shown. All order state
 * lives in RechargeManager's order, not in this fragment.
 */
package cn.m4399.operate.recharge.channel;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.BasePay;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.CouponCallback;
import cn.m4399.operate.CouponPayment;
import cn.m4399.operate.CouponSection;
import cn.m4399.operate.PayOrderInfo;
import cn.m4399.operate.TextChecks;
import cn.m4399.operate.recharge.PayChannelStore;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.StatusFragment;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * The pay page of a recharge: the order, its coupon and the channels; card channels ask for the
 * card's serial and password. Paying ends the recharge with the payment's status and shows the
 * status page.
 */
public class ChannelFragment extends AbsFragment implements ChannelSelection, CouponCallback {
    /**
     * One section is shared by every Model this fragment builds, so switching channel keeps the
     * same coupon section.
     */
    private final CouponSection section = new CouponSection();
    /**
     * Rebuilt on each channel change; stays null when initView returns early on a broken recharge.
     */
    private Model model;

    @Override
    protected int getLayoutId() {
        return ResUtils.layoutId("m4399_ope_pay_channel_fragment");
    }

    @Override
    protected void initView() {
        AbsActivity activity = (AbsActivity) getActivity();
        RechargeManager manager = RechargeManager.getInstance();
        // A broken recharge stops the setup before any Model or click listener exists.
        if (manager.checkBrokenState(activity)) {
            return;
        }
        model = new Model(manager.getOrder().channelId(), section);
        model.getInflator().bindView(activity, getView(), false, false, this, this);
        ((TextView) findView(ResUtils.id("m4399_ope_pay_confirm"))).setText(model.getConfirmText());
        findView(ResUtils.id("m4399_ope_pay_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        showCardInput();
    }

    @Override
    public void select(String channelId, boolean expanded) {
        RechargeManager manager = RechargeManager.getInstance();
        PayOrderInfo order = manager.getOrder();
        // expanded is not used here; only the channel id changes the order.
        order.setChannel(channelId);
        // A coupon the player chose stays; otherwise the best one for the channel is taken.
        if (!order.hasSelectedCoupon()) {
            order.setCouponCode(manager.getCouponCode(channelId));
        }
        model = new Model(channelId, section);
        showCardInput();
    }

    @Override
    public void onCouponUpdated(boolean automatic, String couponCode) {
        Logger.debug("Pay page coupon %s (%s)", couponCode, automatic ? "automatic" : "chosen");
    }

    private void showCardInput() {
        // The card fields are shown only for channels TextChecks.isSpecial accepts, the same test
        // pay uses to read them.
        setViewVisible(ResUtils.id("m4399_ope_pay_card_container"),
                TextChecks.isSpecial(RechargeManager.getInstance().getOrder().channelId()));
    }

    private void pay() {
        final AbsActivity activity = (AbsActivity) getActivity();
        PayOrderInfo order = RechargeManager.getInstance().getOrder();
        if (TextChecks.isSpecial(order.channelId())) {
            putInput(order, "kastr", ResUtils.id("m4399_ope_pay_card_serial"));
            putInput(order, "kapwd", ResUtils.id("m4399_ope_pay_card_password"));
        }
        // The channel is saved before paying, so it is remembered even when the payment later
        // fails.
        PayChannelStore.saveLatestChannel(order.channelId());
        model.getConfirmAction().perform(activity, order, new ResultCallback<PayStatus>() {
            @Override
            public void onResult(AlResult<PayStatus> result) {
                onPayResult(activity, result.data());
            }
        });
    }

    private void putInput(PayOrderInfo order, String key, int viewId) {
        // Trimmed, so input of only spaces counts as empty; an empty field removes the key,
        // keeping a value typed earlier from being sent.
        String text = ((EditText) findView(viewId)).getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            order.params.remove(key);
        } else {
            order.params.put(key, text);
        }
    }

    private void onPayResult(AbsActivity activity, PayStatus status) {
        RechargeManager manager = RechargeManager.getInstance();
        // The status is copied field by field into the manager's own PayStatus before
        // finishRecharge, so the status page reads it from there.
        manager.getPayStatus().setCode(status.code).setMessage(status.message).tips = status.tips;
        manager.finishRecharge();
        // The status page is added only while the activity is alive; the recharge is finished
        // either way.
        if (ActivityUtils.isAlive(activity)) {
            activity.addFragment(new StatusFragment(), false);
        }
    }

    /**
     * A channel of the pay page: it pays with the channel's own way, or with the coupon alone
     * when the coupon covers the whole order.
     */
    private static class Model extends ChannelModel {
        Model(String channelId, CouponSection section) {
            setChannelId(channelId);
            layoutId = ResUtils.layoutId("m4399_ope_pay_channel_fragment");
            inflator = section;
            confirmText = ResUtils.stringId("m4399_ope_pay_confirm");
            confirmAction = new PayAction() {
                @Override
                public void perform(AbsActivity activity, PayOrderInfo order,
                                    ResultCallback<PayStatus> callback) {
                    BasePay payment = getPayImpl();
                    // With a payable amount of 0 and a chosen coupon, CouponPayment runs with the
                    // channel id as its pay type; a payable 0 without a chosen coupon still goes
                    // to the channel's own payment.
                    if (order.getPayableAmount() == 0 && order.hasSelectedCoupon()) {
                        CouponPayment couponPayment = new CouponPayment();
                        couponPayment.setPayType(order.channelId());
                        payment = couponPayment;
                    }
                    // When no payment exists the callback still runs, with a BAD result, so pay
                    // reaches onPayResult in every case.
                    if (payment == null) {
                        callback.onResult(new AlResult<>(AlResult.BAD, new PayStatus(3)
                                .setDetails(ResUtils.stringId("m4399_ope_pay_error_no_available_channel"))));
                    } else {
                        payment.pay(activity, order, callback);
                    }
                }
            };
        }
    }
}
