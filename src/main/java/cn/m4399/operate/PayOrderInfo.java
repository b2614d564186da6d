/*
 * Holds the state of one order on the pay page. It starts from the game's Order and the signed-in
 * uid, then collects the chosen channel, the coupon and the typed fields. pid, sign and resultUrl
 * are package-private so the pay steps can fill them in later. Channel and coupon objects are
 * looked up through RechargeManager on each call, so they follow whatever config and coupon list
 * it currently holds. payableAmount is cached and changes only when load runs.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The order being paid: the game's order, the chosen channel and coupon, what the player typed on
 * the pay page (params) and what the pay server gave back for it.
 */
public class PayOrderInfo {
    public final Order order;
    /**
     * The id of the chosen channel.
     */
    public String channel;
    /**
     * Extra order fields from the pay page, such as a card's serial (kastr) and password (kapwd).
     */
    public final Map<String, String> params = new HashMap<>();
    private final String uid;
    private String couponCode = "";
    private int payableAmount;
    String pid = "";
    String sign = "";
    String resultUrl = "";

    private PayOrderInfo(Order order) {
        this.order = order;
        // The uid is taken once, when the order is created; a later change of user does not update
        // it.
        this.uid = ActivityTracker.getInstance().getUser().uid;
        // Starts at the full money, before any coupon is applied.
        this.payableAmount = order.money();
    }

    public static PayOrderInfo from(Order order) {
        return new PayOrderInfo(order);
    }

    public void setChannel(String channelId) {
        this.channel = channelId;
    }

    /**
     * The chosen channel's id.
     */
    public String channelId() {
        return channel;
    }

    /**
     * The chosen channel's settings, or null before one is chosen.
     */
    public PayChannelConfig channel() {
        // Looks the channel up again on every call, so it follows a reloaded pay config.
        return RechargeManager.getInstance().getConfig().getChannel(channel);
    }

    /**
     * The chosen channel as the pay page lists it.
     */
    public PayChannel getStatus() {
        PayChannelConfig config = channel();
        // The chosen channel is always marked as preferred.
        return config == null ? null : new PayChannel(config, true);
    }

    public boolean supportsChannel(String channelId) {
        PayChannelConfig config = RechargeManager.getInstance().getConfig().getChannel(channelId);
        // The same test as PayChannel.isAvailable, but for any channel id. It checks the full
        // money, not the payable amount after a coupon.
        return config != null && config.inMtState && config.supportsAmount(order.money(), false, false);
    }

    public void setCouponCode(String code) {
        // A null code is stored as an empty string, and the payable amount is worked out again
        // right away.
        this.couponCode = code == null ? "" : code;
        load();
    }

    public String couponId() {
        return couponCode;
    }

    /**
     * The chosen coupon, looked up among the player's usable ones; null when none is chosen.
     */
    public Coupon coupon() {
        // Changing the channel does not touch the coupon or the payable amount.
        if (TextChecks.isEmpty(couponCode)) {
            return null;
        }
        List<Coupon> available = RechargeManager.getInstance().getAvailableCoupons();
        for (Coupon coupon : available) {
            // The coupon is found by code each call. If it has left the usable list, this returns
            // null and load treats the order as having no coupon.
            if (couponCode.equals(coupon.code)) {
                return coupon;
            }
        }
        return null;
    }

    public boolean hasSelectedCoupon() {
        return coupon() != null;
    }

    /**
     * Works the payable amount out again: the money less the chosen coupon, never below 0.
     */
    public void load() {
        Coupon coupon = coupon();
        // Example: money 100 with a coupon of 10 gives 90, and money 30 with a coupon of 50 gives
        // 0. The cached value goes stale if the usable coupon list changes before load runs again.
        payableAmount = Math.max(0, order.money() - (coupon == null ? 0 : coupon.amount));
    }

    public int getPayableAmount() {
        return payableAmount;
    }

    public int money() {
        return order.money();
    }

    public String orderMark() {
        return order.mark();
    }

    public Commodity getCommodity() {
        // Without a commodity name the label is the money followed by 元, e.g. 6 becomes "6元".
        return new Commodity(order.hasCommodity() ? order.commodity() : order.money() + "元");
    }

    /**
     * The pay server's id of this order, once it is made.
     */
    public String getPid() {
        return pid;
    }

    public String getUid() {
        return uid;
    }

    public String getSign() {
        return sign;
    }

    public void setResultUrl(String url) {
        this.resultUrl = url;
    }

    /**
     * An order the pay server made, and that is not known to be paid yet, is inquired later when
     * someone waits for the delivery of goods.
     */
    public boolean shouldInquire() {
        // True only when pid is non-empty and RechargeManager has an order history to inquire
        // into.
        return TextChecks.isNotEmpty(pid) && RechargeManager.getInstance().getOrderHistory() != null;
    }

    @Override
    public String toString() {
        return "PayOrderInfo{order=" + order + ", channel='" + channel + "', coupon='" + couponCode
                + "', pid='" + pid + "'}";
    }
}
