/*
 * Pays a 100 order entirely with a chosen coupon. Tapping the coupon row opens
 * CouponSelectorDialog, where the test picks the hundred-yuan coupon, checks that another coupon's
 * terms are listed, and confirms. The page must show the 100 deduction before paying; success
 * follows, and the coupon offered on the success page is claimed, turning its button from claim to
 * use with a success toast.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.StubServerProcess.await;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Dialogs;
import testsupport.RechargeTestBase;
import testsupport.Views;

/**
 * Choosing the order's coupon on the pay page: the selector lists the player's usable coupons,
 * and one that covers the whole order pays it alone; the success page's coupon offer is claimed.
 */
public class CouponPaymentTest extends RechargeTestBase {
    @Test
    public void aChosenCouponCoveringTheOrderPaysIt() throws Exception {
        login("alice");
        RechargeActivity page = openPayPage(100, "coupon-1");
        view(page, "m4399_ope_pay_success_coupon_ll_container").performClick();
        // Both checks are needed: the latest dialog must be the selector, and it must already be
        // showing before its list is read.
        await(() -> ShadowDialog.getLatestDialog() instanceof CouponSelectorDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog selector = ShadowDialog.getLatestDialog();
        ListView list = selector.findViewById(ResUtils.id("m4399_ope_pay_coupon_selector_list"));
        // The row chosen is the 100-off coupon, which covers this whole 100 order.
        tapItem(list, "百元代金券");
        // The list also holds a coupon with 5 off above 10, so more than one usable coupon is
        // offered.
        assertTrue(Views.texts(list).contains("满10减5"));
        Dialogs.tap(selector, "m4399_id_tv_positive");
        // The full amount shows as deducted before confirm is pressed.
        await(() -> texts(page).contains("已减100元"));

        view(page, "m4399_ope_pay_confirm").performClick();
        // With the coupon covering everything, confirm leads to success without any payment
        // channel being chosen.
        assertEquals("true 0", awaitResult());
        await(() -> texts(page).contains("充值成功"));

        // The success page offers a coupon for the next order; claiming it turns its button to "use".
        await(() -> view(page, "m4399_ope_pay_success_coupon_tv_operation") != null);
        TextView claim = view(page, "m4399_ope_pay_success_coupon_tv_operation");
        assertEquals("领取", claim.getText().toString());
        claim.performClick();
        // The text changes only after the claim request returns, so it is awaited rather than
        // checked at once.
        await(() -> "去使用".equals(claim.getText().toString()));
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
    }
}
