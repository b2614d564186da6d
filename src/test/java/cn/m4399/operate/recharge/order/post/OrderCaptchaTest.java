/*
 * Opens the pay page for 1000 through the base class, confirms the order and waits until an
 * OrderCaptcha is the latest showing dialog. The answer helper types into the captcha field and
 * taps the positive button. A wrong answer leaves the same dialog up with its message changed. The
 * right answer lets the order end with "true 0" and the page show its success text.
 */
package cn.m4399.operate.recharge.order.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.StubServerProcess.await;

import android.app.Dialog;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;

import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Dialogs;
import testsupport.RechargeTestBase;

/**
 * An order the server finds unusual (1000 yuan or more) asks the player for the captcha; a wrong
 * answer is told and asked again, the right one sends the order again and it is paid.
 */
public class OrderCaptchaTest extends RechargeTestBase {
    /**
     * Fills in the captcha field and taps the positive button; the caller decides what to wait for
     * afterwards.
     */
    private static void answer(Dialog captcha, String text) {
        ((EditText) captcha.findViewById(ResUtils.id("m4399_ope_pay_captcha_edt"))).setText(text);
        Dialogs.tap(captcha, "m4399_id_tv_positive");
    }

    @Test
    public void aLargeOrderIsPaidOnceTheCaptchaIsAnswered() throws Exception {
        login("alice");
        // Set before the pay page opens, so the status is already in place when the order is paid
        // after the captcha.
        PayTask.setResultStatus(9000);
        RechargeActivity page = openPayPage(1000, "big-1");
        view(page, "m4399_ope_pay_confirm").performClick();
        // The confirm click sends the order and the captcha arrives later, so the latest dialog is
        // polled until it is a showing OrderCaptcha.
        await(() -> ShadowDialog.getLatestDialog() instanceof OrderCaptcha && ShadowDialog.getLatestDialog().isShowing());
        Dialog captcha = ShadowDialog.getLatestDialog();
        answer(captcha, "1234");
        // The wrong answer is judged asynchronously: the message view changes in place and the
        // same dialog stays up.
        await(() -> "验证码错误".equals(Dialogs.text(captcha, "m4399_ope_pay_captcha_message")));
        assertTrue(captcha.isShowing());
        answer(captcha, "4399");
        assertEquals("true 0", awaitResult());
        await(() -> texts(page).contains("充值成功"));
    }
}
