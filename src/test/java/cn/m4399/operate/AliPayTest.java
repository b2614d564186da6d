/*
 * Sets each cashier status on PayTask and follows it to the game's result and the status page.
 * payByAlipay opens a fresh pay page under a new mark for every outcome. 9000 gives "true 0" and
 * the success text, 8000 gives "false 2" while the payment is being confirmed, and 4000 gives
 * "false 3" for a failure.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.StubServerProcess.await;

import com.alipay.sdk.app.PayTask;

import cn.m4399.operate.recharge.RechargeActivity;

import org.junit.Test;

import java.util.Arrays;

import testsupport.RechargeTestBase;

/**
 * The pay page with the server's channels, and paying there by Alipay: the cashier left unpaid
 * cancels the recharge, paid ends it with success, being confirmed and failed with their codes;
 * the game hears each and the status page shows it.
 */
public class AliPayTest extends RechargeTestBase {
    private void payByAlipay(int cashierStatus, String mark, String heard, String shown) throws Exception {
        passLaunchWatchdog();
        PayTask.setResultStatus(cashierStatus);
        RechargeActivity page = openPayPage(10, mark);
        view(page, "m4399_ope_pay_confirm").performClick();
        // Results arrive as "ok code" text, read in order.
        assertEquals(heard, awaitResult());
        await(() -> texts(page).contains(shown));
    }

    @Test
    public void alipayOutcomesReachTheGameAndTheStatusPage() throws Exception {
        login("alice");
        // No status has been set yet, so the cashier is left unpaid and the game hears "false 1",
        // cancelled.
        RechargeActivity page = openPayPage(10, "ali-0");
        assertTrue(texts(page).containsAll(Arrays.asList("10元", "支付宝", "微信支付", "骏网一卡通", "更多支付方式", "立即支付")));
        // Confirm is pressed without choosing a channel, so the first payment goes through Alipay,
        // as the cancelled result shows.
        view(page, "m4399_ope_pay_confirm").performClick();
        assertEquals("false 1", awaitResult());
        await(() -> texts(page).contains("充值已取消"));

        payByAlipay(9000, "ali-1", "true 0", "充值成功");
        payByAlipay(8000, "ali-2", "false 2", "充值处理中");
        payByAlipay(4000, "ali-3", "false 3", "充值失败");
    }
}
