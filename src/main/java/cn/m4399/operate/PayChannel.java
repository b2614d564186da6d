/*
 * Wraps one PayChannelConfig into the form the pay page needs for the current order. The display
 * fields are copied once, and two flags are fixed when the object is built: whether the channel is
 * open, and whether it accepts the order's money. The money check reads the current order from
 * RechargeManager in the constructor. A PayChannel built before an order exists therefore never
 * becomes available, even if the order appears later.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;

/**
 * A channel as the pay page lists it for the current order.
 */
public class PayChannel {
    public final String id;
    public final String name;
    public final String iconUrl;
    /**
     * A short label shown beside the name, such as a promotion.
     */
    public final String intro;
    /**
     * The channel chosen when the page opens.
     */
    public final boolean preferred;
    private final boolean open;
    private final boolean supportsMoney;

    PayChannel(PayChannelConfig config, boolean preferred) {
        this.id = config.id;
        this.name = config.shortName;
        this.iconUrl = config.iconUrl;
        this.intro = config.intro;
        this.preferred = preferred;
        this.open = config.inMtState;
        PayOrderInfo order = RechargeManager.getInstance().getOrder();
        // With no current order the flag is false. Otherwise supportsAmount in non-sub mode comes
        // down to allowMoney.matches on the order's full money, not on the payable amount left
        // after a coupon.
        this.supportsMoney = order != null && config.supportsAmount(order.money(), false, false);
    }

    public String getId() {
        return id;
    }

    /**
     * Open and able to take the order's money.
     */
    public boolean isAvailable() {
        return open && supportsMoney;
    }

    /**
     * Also true for a visible channel that is open but cannot take this order's amount.
     */
    public boolean isUnavailable() {
        return !isAvailable();
    }

    /**
     * Channels under maintenance are listed but cannot be chosen.
     */
    public boolean isVisible() {
        return open;
    }

    @Override
    public String toString() {
        return "PayChannel{id='" + id + "', name='" + name + "', preferred=" + preferred + "}";
    }
}
