package cn.m4399.operate.coupon;

/**
 * The popups that follow the login's notice, one after another: the VIP notice, then the VIP
 * coupons (VipNotice, VipCoupon). Each one moves the chain on when it closes or has nothing to
 * show.
 */
class CouponChain {

    /**
     * Goes on after a popup of the chain. The VIP coupons are its last link, so the chain ends
     * there.
     */
    static void next() {
    }
}
