/*
 * Binds the coupon, price and pay-channel parts of a payment view, and keeps them in step as the
 * user picks a channel or a coupon. bindView wires the action row and the channel list, then calls
 * refreshViews, which redraws prices, order amounts and the coupon entry from currentOrder();
 * selectChannel repeats this after each channel click. The coupon tip strip follows three paths:
 * showCouponTip when the coupon flow is enabled, showAutoSelectedTip outside manual mode, and
 * hidden when the order is unavailable. The package-private fields are shared with the separate
 * listener and callback classes, which read and write them directly.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelSelection;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsActivity;

public class CouponSection extends ChannelInflator {
    /**
     * Receives coupon changes from the selection callbacks. bindView must set it before any of
     * those callbacks fire.
     */
    CouponCallback callback;
    /**
     * Stays false until the user changes the coupon in the selector dialog. While it is false,
     * loaded coupons are applied to the order automatically.
     */
    boolean manualMode;
    /**
     * Holds the most recent selector dialog so that a channel click can dismiss it. It is null
     * until the coupon entry is first clicked.
     */
    CouponSelectorDialog selectorDialog;
    /**
     * Records whether the hidden channels are already in the list. Its value is saved with each
     * channel selection, and it becomes true once the expander is clicked.
     */
    private boolean channelExpanded;
    /**
     * showCouponTip sets this and showAutoSelectedTip clears it. When it is false, a manual coupon
     * choice hides the tip strip.
     */
    boolean couponTipShown;

    /**
     * Looks up the tip strip in payView and returns it so callers can keep configuring it.
     */
    private LinearLayout setTipVisibility(View payView, int visibility) {
        LinearLayout llTip = payView.findViewById(
                ResUtils.id("m4399_ope_pay_success_coupon_ll_tip"));
        llTip.setVisibility(visibility);
        return llTip;
    }

    // Lets the coupon callbacks change the tip visibility.
    static LinearLayout updateTipVisibility(CouponSection section, View payView, int visibility) {
        return section.setTipVisibility(payView, visibility);
    }

    /**
     * Styles the coupon entry for one of five states. Types 1 and 2 differ only in the corner
     * icon, type 3 marks available coupons, and types 4 and 5 are grey, with 5 also disabled and
     * without an arrow. Any other type only sets the text. coupon is read only for type 1, so null
     * is fine for the others.
     */
    private void updateCouponTip(int type, Coupon coupon, View payView, String tipText) {
        View vEntry = payView.findViewById(
                ResUtils.id("m4399_ope_pay_success_coupon_ll_container"));
        TextView tvCouponIcon = payView.findViewById(
                ResUtils.id("m4399_ope_pay_success_coupon_tv_icon"));
        TextView tvCouponTip = payView.findViewById(
                ResUtils.id("m4399_ope_pay_success_coupon_tv_desc"));
        TextView tvCouponArrow = payView.findViewById(
                ResUtils.id("m4399_ope_pay_success_coupon_tv_arrow"));
        tvCouponTip.setText(tipText);
        switch (type) {
            case 1:
                // 已选择优惠券，文本橙色，点击后弹窗
                vEntry.setEnabled(true);
                tvCouponTip.setTextColor(ResUtils.getColor(
                        ResUtils.colorId("m4399_ope_color_ffa92d")));
                tvCouponTip.setBackground(null);
                tvCouponArrow.setVisibility(View.VISIBLE);
                tvCouponIcon.setVisibility(View.VISIBLE);
                tvCouponIcon.setText(coupon.label);
                // Kind 1 gets the plain icon shape; every other kind gets the vip shape.
                tvCouponIcon.setBackgroundResource(ResUtils.drawableId(
                        coupon.kind == 1 ? "m4399_ope_pay_coupon_shape_icon"
                                : "m4399_ope_pay_coupon_shape_icon_vip"));
                break;
            case 2:
                // 已选择优惠券（无角标），文本橙色，点击后弹窗
                vEntry.setEnabled(true);
                tvCouponTip.setTextColor(ResUtils.getColor(
                        ResUtils.colorId("m4399_ope_color_ffa92d")));
                tvCouponTip.setBackground(null);
                tvCouponArrow.setVisibility(View.VISIBLE);
                tvCouponIcon.setVisibility(View.GONE);
                break;
            case 3:
                // 有可用的优惠券，文本白色，点击后弹窗
                vEntry.setEnabled(true);
                tvCouponTip.setTextColor(ResUtils.getColor(
                        ResUtils.colorId("m4399_ope_color_ffffff")));
                tvCouponTip.setBackgroundResource(
                        ResUtils.drawableId("m4399_ope_pay_coupon_tip_shape_icon"));
                tvCouponArrow.setVisibility(View.VISIBLE);
                tvCouponIcon.setVisibility(View.GONE);
                break;
            case 4:
                // 不可选择优惠券，文本灰色，点击后弹窗
                vEntry.setEnabled(true);
                tvCouponTip.setTextColor(ResUtils.getColor(
                        ResUtils.colorId("m4399_rec_color_disabled")));
                tvCouponTip.setBackground(null);
                tvCouponArrow.setVisibility(View.VISIBLE);
                tvCouponIcon.setVisibility(View.GONE);
                break;
            case 5:
                // 不可用的优惠券，文本灰色，不可点击
                vEntry.setEnabled(false);
                tvCouponTip.setTextColor(ResUtils.getColor(
                        ResUtils.colorId("m4399_rec_color_disabled")));
                tvCouponTip.setBackground(null);
                tvCouponArrow.setVisibility(View.GONE);
                tvCouponIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Picks the entry state in priority order: cloud payable, then an unavailable order amount,
     * then channel availability. Example: available channel, no selected coupon and three coupons
     * give type 3 with 3 in the text, while zero coupons give type 4.
     */
    private void bindCouponEntry(Activity activity, View payView) {
        RechargeManager recharge = RechargeManager.getInstance();
        PayOrderInfo pay = currentOrder();

        // Returns before the click listener below is attached; type 5 also disables the entry.
        if (recharge.isCloudPayable()) {
            updateCouponTip(5, null, payView, ResUtils.getString(
                    ResUtils.stringId("m4399_ope_pay_coupon_disabled_bz_mode")));
            return;
        }

        if (pay.getStatus().isUnavailable()) {
            updateCouponTip(5, null, payView, ResUtils.getString(
                    ResUtils.stringId("m4399_ope_pay_coupon_money_unavailable")));
        } else if (channelState().isAvailable()) {
            if (pay.hasSelectedCoupon()) {
                Coupon coupon = pay.coupon();
                // An empty label drops the corner icon by choosing type 2.
                updateCouponTip(TextUtils.isEmpty(coupon.label) ? 2 : 1, coupon, payView,
                        ResUtils.format(ResUtils.stringId("m4399_ope_pay_coupon_selected"),
                                coupon.amount));
            } else {
                int numOfCoupons = availableCoupons().size();
                boolean hasAny = numOfCoupons > 0;
                updateCouponTip(hasAny ? 3 : 4, null, payView,
                        hasAny ? ResUtils.format(
                                ResUtils.stringId("m4399_ope_pay_coupon_available_fmt"),
                                numOfCoupons)
                                : ResUtils.getString(
                                        ResUtils.stringId("m4399_ope_pay_coupon_none_available")));
            }
        } else {
            updateCouponTip(4, null, payView, ResUtils.getString(
                    ResUtils.stringId("m4399_ope_pay_coupon_none_available")));
        }

        // Attached on every path except the cloud-payable return, including the disabled type 5
        // case.
        payView.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_ll_container"))
                .setOnClickListener(createTipClickListener(activity, payView));
    }

    /**
     * Fills the channel list, checks the preferred channel, and shows an expander when some
     * channels are hidden.
     */
    private void bindChannelList(
            final Activity activity, final View payView, ChannelSelection channelSelection) {
        // Constructed from the chosen channel's id each time, so a rebind reflects that order's
        // channels.
        final ChannelList channelList = new ChannelList(currentOrder().channelId());
        final ListView channelListView =
                (ListView) payView.findViewById(ResUtils.id("m4399_ope_pay_channel_list"));
        // visibleItems is told whether the list is already expanded, so a rebind after expansion
        // keeps the hidden channels.
        final ItemAdapter<PayChannel> adapter = new ItemAdapter<>(channelListView,
                channelList.visibleItems(channelExpanded), PayChannelViewHolder.class,
                ResUtils.layoutId("m4399_ope_pay_channel_item"));
        channelListView.setAdapter(adapter);

        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                PayChannel channel = adapter.getItem(pos);
                // Clicks on unavailable channels are ignored entirely: no check mark, no selection
                // and no dialog dismissal.
                if (channel.isUnavailable()) {
                    return;
                }

                // Marks the row before the selection is saved and the views are redrawn.
                adapter.checkItem(pos);

                selectChannel(activity, payView, channel.getId(), channelSelection);

                // Closes any open selector dialog after the channel change.
                if (selectorDialog != null && selectorDialog.isShowing()) {
                    selectorDialog.dismiss();
                }
            }
        });

        // Checks the first channel flagged preferred; the filter set next limits which items are
        // shown.
        adapter.checkFirstMatch(new Predicate<PayChannel>() {
            @Override
            public boolean test(PayChannel payChannel) {
                return payChannel.preferred;
            }
        });
        adapter.setFilter(new Predicate<PayChannel>() {
            @Override
            public boolean test(PayChannel data) {
                return data.isVisible();
            }
        });

        final TextView expander =
                (TextView) payView.findViewById(ResUtils.id("m4399_ope_pay_channel_expander"));
        // The expander is bound only while the list is collapsed and hidden channels exist.
        // Otherwise it is hidden and the bottom padding is applied at once.
        if (!channelExpanded && !channelList.hiddenItems.isEmpty()) {
            bindClick(payView, ResUtils.id("m4399_ope_pay_channel_expander"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hides itself, appends the hidden channels and records the expansion,
                            // so later selections save the expanded state.
                            v.setVisibility(View.GONE);
                            channelListView.setPadding(0, 0, 0, ResUtils.dpToPx(6.0F));
                            adapter.addItems(channelList.hiddenItems);
                            channelExpanded = true;
                        }
                    });
        } else {
            expander.setVisibility(View.GONE);
            channelListView.setPadding(0, 0, 0, ResUtils.dpToPx(6.0F));
        }
    }

    /**
     * The selection is saved before refreshViews and the status check, both of which read
     * currentOrder().
     */
    private void selectChannel(
            Activity activity, View payView, String channelId, ChannelSelection channelSelection) {
        // Save current selected channel
        channelSelection.select(channelId, channelExpanded);

        refreshViews(activity, payView);

        // The coupon flow takes precedence over the auto-selected tip. In manual mode with the
        // flow off, the strip is left as it is.
        if (currentOrder().getStatus().isUnavailable()) {
            // Hide tip if unavailable.
            setTipVisibility(payView, View.GONE);
        } else if (RechargeManager.getInstance().getCouponFlow().isEnabled()) {
            // Show the coupon tip when the coupon flow is enabled.
            showCouponTip(activity, payView);
        } else if (!manualMode) {
            // Tip if it's configured to select coupon automatically.
            showAutoSelectedTip(payView);
        }
    }

    /**
     * Shows the tip strip as a clickable entry to the coupon list dialog, with text built from the
     * selection source's amount. When cloud payment is active, the strip is hidden instead and
     * couponTipShown is left unchanged.
     */
    final void showCouponTip(
            final Activity activity, final View payView) {
        if (RechargeManager.getInstance().isCloudPayable()) {
            setTipVisibility(payView, View.GONE);
            return;
        }

        LinearLayout llTip = setTipVisibility(payView, View.VISIBLE);
        couponTipShown = true;
        llTip.setOnClickListener(new CouponListClickListener(this, activity, payView));
        llTip.setEnabled(true);

        TextView tvCouponTip =
                payView.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_tip"));
        ImageView ivCouponTip =
                payView.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_iv_tip"));
        tvCouponTip.setText(ResUtils.format(
                ResUtils.stringId("m4399_ope_coupon_more_receiver"),
                RechargeManager.getInstance().getCouponFlow().getSelection().source.amount));
        tvCouponTip.setTextColor(ResUtils.getColor(ResUtils.colorId("m4399_ope_color_ff5b45")));
        Drawable dr = ResUtils.getDrawable(
                ResUtils.drawableId("m4399_ope_pay_finger_1"));
        // setCompoundDrawables draws a drawable at its bounds, so the bounds are set to its
        // minimum size first.
        dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
        tvCouponTip.setCompoundDrawables(dr, null, null, null);
        ivCouponTip.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the struck-through original price and the discount only when the payable amount is
     * below the order money. Example: money 100 and payable 80 give a discount of 20; payable 100
     * gives 0, and the amount row is hidden.
     */
    private void bindOrderAmounts(View payView) {
        PayOrderInfo payOrderInfo = currentOrder();
        int origin = payOrderInfo.order.money();
        int discount = origin - payOrderInfo.getPayableAmount();
        if (discount > 0) {
            TextView tvOriginPrice =
                    (TextView) payView.findViewById(ResUtils.id("m4399_ope_pay_order_origin"));
            tvOriginPrice.setText(ResUtils.format(
                    ResUtils.stringId("m4399_ope_pay_order_payable_short"), origin));
            TextPaint tp = tvOriginPrice.getPaint();
            tp.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // This call replaces the flags set just before, leaving strike-through plus
            // anti-alias.
            tp.setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            TextView tvDiscountPrice =
                    (TextView) payView.findViewById(ResUtils.id("m4399_ope_pay_order_discount"));
            tvDiscountPrice.setText(ResUtils.format(
                    ResUtils.stringId("m4399_ope_pay_order_discount_short"), discount));
        }

        payView.findViewById(ResUtils.id("m4399_ope_pay_order_money_container"))
                .setVisibility(discount > 0 ? View.VISIBLE : View.GONE);

        // Display in confirm area
        TextView payableMoneyTv =
                (TextView) payView.findViewById(ResUtils.id("m4399_ope_pay_order_payable_confirm"));
        payableMoneyTv.setText(String.valueOf(payOrderInfo.getPayableAmount()));
        TextView discountTv =
                (TextView) payView.findViewById(ResUtils.id("m4399_ope_pay_order_discount_confirm"));
        if (discount > 0) {
            discountTv.setVisibility(View.VISIBLE);
            discountTv.setText(ResUtils.format(
                    ResUtils.stringId("m4399_ope_pay_order_discount_short"), discount));
        } else {
            discountTv.setVisibility(View.GONE);
            // Enlarges the payable figure, in sp, when no discount line is shown beside it.
            payableMoneyTv.setTextSize(24);
        }
    }

    private View.OnClickListener createTipClickListener(final Activity activity, final View payView) {
        return new CouponSelectorClickListener(this, activity, payView);
    }

    /**
     * Renders the coupon flow's current display into payView through a new panel on each call.
     */
    private void bindPriceInfo(View payView) {
        CouponSummary.Display display =
                RechargeManager.getInstance().getCouponFlow().getDisplay();
        CouponPanel panel = new CouponPanel();
        panel.render((ViewGroup) payView, display);
    }

    /**
     * Loads coupons for the order's money and passes the result to CouponSelectionCallback. Does
     * nothing while there is no order or no order body.
     */
    final void fetchCoupons(final Activity activity, final View payView) {
        final RechargeManager recharge = RechargeManager.getInstance();

        if (currentOrder() == null || currentOrder().order == null) {
            return;
        }

        int money = currentOrder().order.money();

        // Load coupons to select
        recharge.getCouponManager().load(money,
                new CouponSelectionCallback(this, activity, payView, recharge, money));
    }

    /**
     * Shows a non-clickable auto-selected tip only when the order has a selected coupon; otherwise
     * the strip is left untouched.
     */
    final void showAutoSelectedTip(View payView) {
        if (currentOrder().hasSelectedCoupon()) {
            LinearLayout llTip = setTipVisibility(payView, View.VISIBLE);
            TextView tvCouponTip =
                    payView.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_tip"));
            ImageView ivCouponTip =
                    payView.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_iv_tip"));
            tvCouponTip.setText(ResUtils.getString(
                    ResUtils.stringId("m4399_ope_coupon_auto_selected")));
            tvCouponTip.setTextColor(ResUtils.getColor(
                    ResUtils.colorId("m4399_ope_pay_orange_ffa92d")));
            Drawable dr = ResUtils.getDrawable(
                    ResUtils.drawableId("m4399_ope_pay_finger_2"));
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
            tvCouponTip.setCompoundDrawables(dr, null, null, null);
            ivCouponTip.setVisibility(View.GONE);
            llTip.setEnabled(false);
            couponTipShown = false;
        }
    }

    /**
     * Redraws the price panel, order info, amounts and coupon entry, in that order, from the
     * current order. Channel and coupon changes call it again.
     */
    final void refreshViews(Activity activity, View payView
    ) {
        bindPriceInfo(payView);
        bindOrderInfo(payView);
        bindOrderAmounts(payView);
        bindCouponEntry(activity, payView);
    }

    /**
     * The mode flags and callback are stored first because the bind steps and later callbacks read
     * them.
     */
    @Override
    public void bindView(
            final AbsActivity activity, final View payView, boolean expandChannels,
            boolean manualMode, ChannelSelection channelSelection, CouponCallback callback) {
        channelExpanded = expandChannels;
        this.manualMode = manualMode;
        this.callback = callback;

        bindActionRow(activity, payView)
                .addAction(ResUtils.stringId("m4399_ope_pay_action_4399"))
                .addAction(ResUtils.layoutId("m4399_ope_pay_faq_entry_short"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FaqFragment.open(activity);
                            }
                        });

        bindChannelList(activity, payView, channelSelection);

        refreshViews(activity, payView);

        // Unlike selectChannel, both tip methods can run here, and showAutoSelectedTip runs even
        // in manual mode. When the coupon flow is enabled, showCouponTip runs second and
        // overwrites the auto-selected text.
        if (!currentOrder().getStatus().isUnavailable()) {
            showAutoSelectedTip(payView);
            if (RechargeManager.getInstance().getCouponFlow().isEnabled()) {
                showCouponTip(activity, payView);
            }
        }
    }
}
