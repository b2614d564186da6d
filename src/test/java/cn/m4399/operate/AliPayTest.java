package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;

import cn.m4399.operate.recharge.RechargeActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import testsupport.RechargeTestBase;

/**
 * The pay page with the server's channels, and paying there by Alipay: the cashier left unpaid
 * cancels the recharge, paid ends it with success, being confirmed and failed with their codes;
 * the game hears each and the status page shows it.
 */
public class AliPayTest extends RechargeTestBase {
    private List<String> payByAlipay(int cashierStatus, String mark, String heard) throws Exception {
        passLaunchWatchdog();
        PayTask.setResultStatus(cashierStatus);
        RechargeActivity page = openPayPage(10, mark);
        view(page, "m4399_ope_pay_confirm").performClick();
        assertEquals(heard, awaitResult());
        return texts(page);
    }

    @Test
    public void alipayOutcomesReachTheGameAndTheStatusPage() throws Exception {
        login("alice");
        RechargeActivity page = openPayPage(10, "ali-0");
        assertTrue(texts(page).containsAll(Arrays.asList("10元", "支付宝", "微信支付", "骏网一卡通", "更多支付方式", "立即支付")));
        view(page, "m4399_ope_pay_confirm").performClick();
        assertEquals("false 1", awaitResult());
        assertTrue(texts(page).contains("充值已取消"));

        assertTrue(payByAlipay(9000, "ali-1", "true 0").contains("充值成功"));
        assertTrue(payByAlipay(8000, "ali-2", "false 2").contains("充值处理中"));
        assertTrue(payByAlipay(4000, "ali-3", "false 3").contains("充值失败"));
    }
}
