/*
 * Callback told the new coupon code, and whether it was chosen automatically or by the player.
 */
package cn.m4399.operate;

/**
 * Told when the order's coupon changes on the pay page: chosen for the player (automatic) or by
 * the player.
 */
public interface CouponCallback {
    void onCouponUpdated(boolean automatic, String couponCode);
}
