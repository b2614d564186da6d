/*
 * Reads one coupon of the player from a JSON entry and, once the coupon is spent, drops it from
 * the manager's list of available coupons.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.Logger;

import org.json.JSONObject;

/**
 * A coupon of the player: its code, what it takes off (amount) or is worth to the pay server
 * (quota), the least recharge it needs and how it is shown.
 */
public class Coupon {
    public String code;
    /**
     * A short tag shown on the coupon, such as "VIP".
     */
    public String label;
    /**
     * 1 for the game's own coupons, else VIP coupons.
     */
    public int kind;
    public int amount;
    public int quota;
    /**
     * 0 without an icon, 1 exclusive, else VIP.
     */
    public int type;
    public String iconText;
    public int minRecharge;
    public String name;
    public String period;

    public Coupon(JSONObject json) {
        // The code comes from the id key; missing keys give "" or 0, so an empty object yields a
        // coupon with an empty code, as the selector's none entry relies on.
        code = json.optString("id");
        label = json.optString("label");
        kind = json.optInt("kind");
        amount = json.optInt("amount");
        // When quota is missing it takes amount; example: {"amount": 5} gives quota 5.
        quota = json.optInt("quota", amount);
        type = json.optInt("type");
        iconText = json.optString("icon_text");
        minRecharge = json.optInt("min_recharge");
        name = json.optString("name");
        period = json.optString("period");
    }

    /**
     * The coupon was spent on an order: it is no longer offered.
     */
    public void consume(String mark, int money, String channel) {
        Logger.info("Coupon %s spent on order %s (%d, channel %s)", code, mark, money, channel);
        // Coupon keeps Object's equals, so only this very instance is removed; mark, money and
        // channel are only logged.
        RechargeManager.getInstance().getAvailableCoupons().remove(this);
    }

    @Override
    public String toString() {
        return "Coupon{code='" + code + "', amount=" + amount + ", minRecharge=" + minRecharge + "}";
    }
}
