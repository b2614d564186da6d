/*
 * Pays through the youbi channel twice: a 300 order is refused with result "false 3" and a
 * low-balance text, and a 40 order succeeds with "true 0" and a success text. The helper opens the
 * extra channels when they are hidden, picks youbi and confirms.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static testsupport.StubServerProcess.await;

import android.view.View;

import cn.m4399.operate.recharge.RechargeActivity;

import org.junit.Test;

import testsupport.RechargeTestBase;

/**
 * Paying with youbi, a channel behind "more channels": an order above the player's balance is
 * refused before it is made, one within it is paid from the balance.
 */
public class YoubiPaymentTest extends RechargeTestBase {
    private void payByYoubi(RechargeActivity page) throws Exception {
        View expander = view(page, "m4399_ope_pay_channel_expander");
        // Clicked only while visible, so the helper works whether or not the extra channels are
        // already shown.
        if (expander.getVisibility() == View.VISIBLE) {
            expander.performClick();
        }
        selectChannel(page, "游币");
        view(page, "m4399_ope_pay_confirm").performClick();
    }

    @Test
    public void youbiPaysWithinTheBalance() throws Exception {
        login("alice");
        RechargeActivity page = openPayPage(300, "youbi-1");
        payByYoubi(page);
        assertEquals("false 3", awaitResult());
        await(() -> texts(page).contains("游币余额不足"));

        // Passed between the two pay pages, as in the WeChat payment test.
        passLaunchWatchdog();
        RechargeActivity next = openPayPage(40, "youbi-2");
        payByYoubi(next);
        assertEquals("true 0", awaitResult());
        await(() -> texts(next).contains("充值成功"));
    }
}
