/*
 * Builds the coupon page address from the pay config's coupon url plus app_id, source and from
 * query parameters and shows it in an HtmlDialog with the page's own title bar. from is always
 * added, with the value "pay" or an empty value.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * The page where the player receives the coupons of a source (the pay config's coupon page).
 */
public class CouponListDialog extends HtmlDialog {

    /**
     * @param fromPay    Opened from the pay page.
     * @param sourceCode The source whose coupons the page offers.
     * @param cancelable The back key closes the page.
     */
    public CouponListDialog(Activity activity, String appId, boolean fromPay, String sourceCode,
                            boolean cancelable) {
        // Uri.Builder encodes each value; with fromPay true and source "abc" the query gains
        // app_id=<appId>&source=abc&from=pay, and with fromPay false the last part is from= with
        // nothing after it.
        super(activity, Uri.parse(RechargeManager.getInstance().getConfig().couponSelectUrl).buildUpon()
                        .appendQueryParameter("app_id", appId)
                        .appendQueryParameter("source", sourceCode)
                        .appendQueryParameter("from", fromPay ? "pay" : "")
                        .toString(),
                NAVIGATION_PAGE_TITLE,
                new AbsDialog.DialogBuilder().cancelable(cancelable)
                        .setTitle(ResUtils.stringId("m4399_ope_pay_coupon_list_title")));
    }
}
